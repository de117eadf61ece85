package com.dalnoren.xiaoqu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.widget.TextView;

import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the server stand-in on this machine, the settings pointing at it, and
 * the main looper turned while the app's background work and HTTP calls come back.
 */
@SuppressWarnings("unchecked")
public final class Host {
    public static BackendServer server;

    public static BackendServer startServer() {
        try {   // in-app broadcasts start empty, as in a new process: no receivers left by earlier tests' screens
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("xiaoqu.server", server.baseUrl());
        System.setProperty("xiaoqu.wechat", server.baseUrl());
        return server;
    }

    /**
     * A user signed in as after the login screen: registered on the server with the code its SMS
     * carried, logged in, its user info in Global and its token saved where the presenter keeps it.
     */
    public static Map<String, String> login(String phone) throws Exception {
        startServer();
        post("api/sms/send", "phone=" + phone + "&event=register");
        post("api/user/register", "phone=" + phone + "&password=pw123456&captcha=" + server.lastSmsCode(phone));
        Map<String, Object> reply = post("api/user/login", "phone=" + phone + "&password=pw123456");
        Map<String, String> user = (Map<String, String>) ((Map<String, Object>) reply.get("response")).get("userinfo");
        Global.USERINFOMAP = user;
        Global.serializeData(RuntimeEnvironment.getApplication(), user.get("token"), "com_dalnoren_xiaoqu_token");
        return user;
    }

    /** A form POST to the server stand-in, as another client would send it. */
    public static Map<String, Object> post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
    }

    /**
     * Turns the main looper until the condition holds or the seconds run out; its clock moves
     * 100 ms a turn, so the app's delayed posts come due too.
     */
    public static boolean waitFor(double seconds, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
    }

    /** WeChat's answer to the app's SendAuth request, as the WeChat app starts WXEntryActivity with it. */
    public static Intent weChatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "xiaoqu_wx_login";
        return weChatAnswer(resp, WXEntryActivity.class);
    }

    /** WeChat's answer to one of the app's requests, as the WeChat app starts the app's screen with it. */
    public static Intent weChatAnswer(BaseResp resp, Class<? extends Activity> screen) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + WXEntryActivity.APP_ID;
        int sdk = 0x26050001;
        // the checksum is the SDK's own, computed as the WeChat app computes it
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"));
    }

    /** Turns the main looper for that long, for work that has no result to wait on. */
    public static void idleFor(double seconds) throws Exception {
        waitFor(seconds, () -> false);
    }

    /** Creates, starts and resumes the activity an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Waits for the next activity the given one starts, then starts it. */
    public static <T extends Activity> T follow(Activity from, double seconds) throws Exception {
        final Intent[] next = new Intent[1];
        if (!waitFor(seconds, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null)) {
            return null;
        }
        return start(next[0]);
    }

    /**
     * A device's WebView CookieManager skips a null cookie value (MyWebView.loadUrl hands it one);
     * Robolectric's throws. Registered for every test in robolectric.properties.
     */
    @Implements(CookieManager.class)
    public static class DeviceCookieManager extends ShadowCookieManager {
        private static final CookieManager COOKIES = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                if (value != null) super.setCookie(url, value);
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return COOKIES;
        }
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
