/*
 * Drives the app's web screens under Robolectric against the server that Host.server exposes.
 * Before each test, a fresh random phone number is logged in and the H5 url table is loaded into
 * Global.H5Map. The tests then open WebActivity, TabViewWebActivity or RedPacketGuActivity and
 * check what those screens show and start. Bridge tests act as the page's script: they call the
 * CocoObj interface's AppAction with a JSON command, then read the result from started intents,
 * dialogs, toasts and the last URL the web view loaded, since native code answers the page through
 * javascript: callback URLs. Server data comes from direct Host.post calls, and replies arrive
 * asynchronously, so checks poll with Host.waitFor and settle().
 */
package com.dalnoren.xiaoqu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalnoren.xiaoqu.activity.LoginActivity;
import com.dalnoren.xiaoqu.activity.MiMeActivity;
import com.dalnoren.xiaoqu.activity.RedPacketGuActivity;
import com.dalnoren.xiaoqu.activity.RedpacketInfoActivity;
import com.dalnoren.xiaoqu.activity.ShareActivity;
import com.dalnoren.xiaoqu.activity.TabViewWebActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.data.TypevauleGotoDictionary;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.view.MyProgressDialog;
import com.dalnoren.xiaoqu.view.MyWebView;
import com.dalnoren.xiaoqu.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet records, the web page and its JS bridge, the tabbed web page. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class WebTest {
    /**
     * Used only to turn a JSON text into a JSON string literal, so a nested array travels inside
     * the command as a quoted string, not as a raw array; for example primaryValues receives
     * "[{\"id\":\"1\",...}]".
     */
    private static final Gson GSON = new Gson();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again in setUp before every test, so each test owns a newly registered user and no
     * server data carries over between tests.
     */
    private String phone;
    /**
     * Login reply fields for the phone; tests read its "token" to build the token query that the
     * screens add to page URLs, and walletRecordsOpenFromTheBridgeWithFiveViews reloads it after
     * changing the balance.
     */
    private Map<String, String> user;

    @Before
    public void setUp() throws Exception {
        phone = phone();
        // The login comes before the url-table fetch and before any screen opens, because every
        // page URL checked below carries this user's token.
        user = Host.login(phone);
        // the H5 url table, fetched as MainActivity fetches it
        Global.H5Map = null;
        // H5Map is cleared just above, so the wait below can only succeed on this fetch's reply,
        // not on a map left over from an earlier test.
        MyBasePresenter.getInstance(app).progressShow(false, "").addRequestParams(new HashMap<String, String>())
                .fetchH5Web(new BaseListener() {
                    public void onSuccess(BaseDataBean bean) {
                        // The response is cast straight to a map of key to page URL; keys such as
                        // "mywallet", "memberinfo" and "big_pize" are looked up from it
                        // throughout.
                        Global.H5Map = (Map<String, String>) bean.response;
                    }

                    // Failure and error are ignored here, which leaves H5Map null so the waitFor
                    // below times out and setUp fails instead of the tests running with no url
                    // table.
                    public void onFailure(BaseDataBean bean) { }

                    public void onError(String error) { }
                });
        // Ten seconds of polling; every test depends on H5Map, so none starts until it is filled.
        assertTrue(Host.waitFor(10, () -> Global.H5Map != null));
    }

    // ---- web page ----

    @Test
    public void webPageLoadsWithTokenShowsTitleAndReloadsOnPull() throws Exception {
        // The city entry on the profile screen opens the "myzhucheng" page. The expected URL is
        // the page plus ?token=<token>&timestep=<seconds>. The 9 added to indexOf is the length of
        // "timestep=", so the substring is just the number. Dividing the current millis by 1000
        // compares in seconds, allowing up to a minute of clock difference.
        Activity me = Host.start(new Intent(app, MiMeActivity.class));
        me.findViewById(R.id.tv_mime_city).performClick();
        WebActivity web = Host.follow(me, 5);
        WebView page = webView(web);
        ShadowWebView shadow = shadowOf(page);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith(Global.H5Map.get("myzhucheng") + "?token=" + user.get("token") + "&timestep="));
        long time = Long.parseLong(url.substring(url.indexOf("timestep=") + 9));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);

        // the page's title, as the web view reports it once the page is in
        String title = new String(get(Global.H5Map.get("myzhucheng")), "UTF-8").replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        // Robolectric does not render the page, so the title is taken from the real HTML with a
        // DOTALL regex and handed to the chrome client, just as a loaded page would report it.
        shadow.getWebChromeClient().onReceivedTitle(page, title);
        assertEquals("我的主城", ((Toolbar) web.findViewById(R.id.toolbar_base_activity)).getTitle().toString());

        // The pull goes straight to the refresh listener; the page must answer with exactly one
        // reload.
        pull(web.findViewById(R.id.superrefresh_webview_view));
        assertEquals(1, shadow.getReloadInvocations());
    }

    /**
     * With the key gone, the profile click opens WebActivity with no page URL; the screen must
     * stay open rather than finish.
     */
    @Test
    public void webScreenOpenedWithoutAUrlResumes() throws Exception {
        Global.H5Map.remove("myzhucheng");   // a page the url table does not name
        Activity me = Host.start(new Intent(app, MiMeActivity.class));
        me.findViewById(R.id.tv_mime_city).performClick();
        WebActivity web = Host.follow(me, 5);
        assertFalse(web.isFinishing());
    }

    /**
     * A packet sent by a second user gives a real id for the detail screen. Of the "gotopage"
     * targets, "blank" must start a new WebActivity with a tokenized URL, while "self" and a
     * missing target load into the same web view and start nothing.
     */
    @Test
    public void bridgeOpensScreensAndPages() throws Exception {
        String sender = token(phone());
        String id = send(sender, "桥接预览", "1.00");
        WebActivity web = web("mywallet");

        bridge(web, "open_new_window", "{\"newtag\":\"hongbao_detail\",\"id\":\"" + id + "\"}", "");
        Intent next = shadowOf(web).peekNextStartedActivity();
        // The detail intent must carry action 1 before it is followed; the description check then
        // waits for the packet's title to arrive from the server.
        assertEquals(1, next.getIntExtra("action", -1));
        Activity detail = Host.follow(web, 5);
        assertEquals(RedpacketInfoActivity.class, detail.getClass());
        assertTrue(Host.waitFor(10, () -> "桥接预览".equals(text(detail, R.id.tv_redpacket_info_bd_desc))));

        bridge(web, "open_new_window", "{\"newtag\":\"recom_register\"}", "");
        assertEquals(ShareActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        String page = Global.H5Map.get("hunt_treasure");
        bridge(web, "gotopage", "{\"url\":\"" + page + "\",\"target\":\"blank\"}", "");
        next = shadowOf(web).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").startsWith(page + "?token=" + user.get("token") + "&timestep="));

        page = Global.H5Map.get("online_service");
        bridge(web, "gotopage", "{\"url\":\"" + page + "\",\"target\":\"self\"}", "");
        assertTrue(lastUrl(web).startsWith(page + "?token=" + user.get("token") + "&timestep="));
        assertNull(shadowOf(web).getNextStartedActivity());

        page = Global.H5Map.get("big_pize");   // no target given: the same page
        bridge(web, "gotopage", "{\"url\":\"" + page + "\"}", "");
        assertTrue(lastUrl(web).startsWith(page + "?token=" + user.get("token") + "&timestep="));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    /**
     * Each dialog command takes a callback name, and each answer comes back as a javascript: URL
     * with that name plus an optional value. Confirm shows a cancel button and alert does not. A
     * text prompt shows defaultValue as a hint and returns the typed text. A radio prompt returns
     * the chosen item's id, so clicking item 1 returns "2", the second entry in sexes. A toast
     * command has no callback.
     */
    @Test
    public void bridgeDialogsPromptAndLoading() throws Exception {
        WebActivity web = web("mywallet");
        bridge(web, "confirm", "{\"title\":\"提示\",\"message\":\"确定领取吗\"}", "onConfirm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定领取吗", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling is needed because the callback URL is loaded on the main thread after the click
        // returns.
        settle();
        assertEquals("javascript:c3_navtive_user.callback('onConfirm');", lastUrl(web));

        bridge(web, "open_alert_dialog", "{\"title\":\"提示\",\"message\":\"已保存\"}", "onAlert");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("javascript:c3_navtive_user.callback('onAlert');", lastUrl(web));

        bridge(web, "open_alert", "{\"message\":\"已复制\"}", "");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        bridge(web, "prompt", "{\"format\":\"text\",\"title\":\"昵称\",\"defaultValue\":\"your name\"}", "onName");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("your name", edit.getHint().toString());
        edit.setText("Tom 42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("javascript:c3_navtive_user.callback('onName','Tom 42');", lastUrl(web));

        String sexes = "[{\"id\":\"1\",\"name\":\"男\"},{\"id\":\"2\",\"name\":\"女\"}]";
        bridge(web, "prompt", "{\"format\":\"radio\",\"primaryValues\":" + GSON.toJson(sexes) + "}", "onSex");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("javascript:c3_navtive_user.callback('onSex','2');", lastUrl(web));

        bridge(web, "coco_loading", "{}", "");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must be the app's own MyProgressDialog, and the close command below
        // must hide that same instance.
        assertTrue(loading instanceof MyProgressDialog && loading.isShowing());
        bridge(web, "coco_close_loading", "{}", "");
        assertFalse(loading.isShowing());
    }

    /**
     * Both permissions are granted up front, so no permission dialog interrupts the flow. The
     * gallery path returns a content URI whose stream is registered with the shadow resolver. The
     * test then waits for the callback and fetches the uploaded file to confirm it matches the
     * picked bytes exactly.
     */
    @Test
    public void bridgeGalleryAndCameraUploadThePictureAndCallBackItsUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        WebActivity web = web("memberinfo");
        bridge(web, "open_gallery", "{\"need_nums\":\"1\",\"is_cut\":\"0\",\"is_shoot\":\"0\"}", "onAvatar");
        Intent picker = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(picture, uploaded(web, "onAvatar"));

        // the camera app answers with the photo written where it was asked to write it
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo());
        bridge(web, "open_gallery", "{\"need_nums\":\"1\",\"is_cut\":\"0\",\"is_shoot\":\"1\"}", "onPhoto");
        Intent camera = shadowOf(web).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        File file = new File(TypevauleGotoDictionary.cameraPath);   // the file behind the output uri
        // The result data is null, as camera apps return it when EXTRA_OUTPUT is set, so the app
        // must read the photo from cameraPath. The file name check ties that path to the URI it
        // handed the camera.
        assertEquals(file.getName(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        bridge(web, "coco_close_loading", "{}", "");   // the page goes on while the photo uploads
        assertArrayEquals(photo, uploaded(web, "onPhoto"));
    }

    /**
     * With the camera's rationale flag set, choosing the gallery still opens the picker, and a
     * rationale dialog follows. Confirming it must request CAMERA again. Two picks arrive as
     * ClipData. nanoTime keeps their URIs apart, and each registered stream holds one byte, 0 then
     * 1.
     */
    @Test
    public void bridgeGalleryAsksAgainAfterADenialAndEndsItsUploadWhenTheNetworkFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        WebActivity web = web("memberinfo");
        bridge(web, "open_gallery", "{\"need_nums\":\"2\",\"is_shoot\":\"0\"}", "onPictures");
        Intent picker = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // the camera was denied once: the app says why and asks again
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(web).getLastRequestedPermission().requestedPermissions);

        Intent picked = new Intent();
        ClipData clip = null;
        for (int i = 0; i < 2; i++) {
            Uri uri = Uri.parse("content://com.example.gallery/images/" + System.nanoTime());
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{(byte) i}));
            // ClipData has no empty constructor, so the first URI creates it and later ones are
            // added as items.
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        picked.setClipData(clip);
        String server = System.getProperty("xiaoqu.server");
        int port;
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there. Pointing the server property at it makes the upload's connection fail,
        // so the test can check that the progress dialog still closes.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("xiaoqu.server", "http://127.0.0.1:" + port + "/");   // the network is down
        try {
            shadowOf(web).receiveResult(picker, Activity.RESULT_OK, picked);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertTrue(Host.waitFor(10, () -> !progress.isShowing()));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests in this
            // JVM talking to the dead port.
            System.setProperty("xiaoqu.server", server);
        }
    }

    /**
     * The WeChat order is paid by an entry activity started with an ERR_OK response; afterwards
     * the page's callback must be the last URL loaded. The open_alert in between shows that the
     * callback comes from the payment result, not from the last command.
     */
    @Test
    public void bridgePayonlineWeChatCallsThePayingPageBack() throws Exception {
        WebActivity web = web("mywallet");
        bridge(web, "payonline", "{\"type\":\"weixin\",\"orderid\":\"W1\",\"goodsname\":\"城主\",\"goodsdetail\":\"城主\",\"price\":\"0.01\"}", "onPay");
        bridge(web, "open_alert", "{\"message\":\"支付中\"}", "onAlert");   // the page goes on while WeChat pays
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        Host.start(Host.weChatAnswer(paid, WXPayEntryActivity.class));
        assertTrue(Host.waitFor(5, () -> "javascript:c3_navtive_user.callback('onPay');".equals(lastUrl(web))));
    }

    /**
     * view_hd_images takes an image id as "index". Since id 9 is the second image, the pager must
     * open at position 1 out of 2. The QQ share answers with '1'. right_button_item adds a toolbar
     * TextView titled by the command, and clicking it returns the item's returnTag as JSON.
     */
    @Test
    public void bridgeImageBrowserShareAndToolbarButton() throws Exception {
        WebActivity web = web("mywallet");
        String images = "[{\"id\":\"5\",\"thumbnail\":\"a.png\"},{\"id\":\"9\",\"thumbnail\":\"b.png\"}]";
        bridge(web, "view_hd_images", "{\"index\":\"9\",\"images\":" + GSON.toJson(images) + "}", "");
        ViewPager pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        bridge(web, "share", "{\"url\":\"" + Global.H5Map.get("recom_users") + "\",\"title\":\"小趣\",\"content\":\"来玩\"}", "onShare");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.share_iv_qq).performClick();
        assertTrue(Host.waitFor(10, () -> "javascript:c3_navtive_user.callback('onShare','1');".equals(lastUrl(web))));

        bridge(web, "right_button_item", "[{\"title\":\"保存\",\"returnTag\":\"save\",\"tagType\":\"1\"}]", "onMenu");
        TextView button = find(web.findViewById(R.id.toolbar_base_activity), TextView.class, "保存");
        button.performClick();
        assertEquals("javascript: c3_navtive_user.callback('onMenu','{\"returnTag\":\"save\"}');", lastUrl(web));
    }

    /**
     * With the field as it stands, the Alipay order must end without reloading the page; the
     * two-second wait is expected to time out. Settling inside the lambda keeps the main looper
     * running while the wait polls.
     */
    @Test
    public void bridgePayonlineAlipayEndsUnpaidWithoutReload() throws Exception {
        WebActivity web = web("mywallet");
        String order = "{\"type\":\"alipay\",\"orderid\":\"A1\",\"goodsname\":\"城主\",\"goodsdetail\":\"城主\",\"price\":\"0.01\"}";
        ShadowWebView page = shadowOf(webView(web));
        bridge(web, "payonline", order, "onPay");
        assertFalse(Host.waitFor(2, () -> { settle(); return page.getReloadInvocations() > 0; }));

        // the same order with a paying Alipay: the success broadcast reloads the page
        Field status = PayTask.class.getDeclaredField("resultStatus");
        status.setAccessible(true);
        status.set(null, "9000");
        try {
            bridge(web, "payonline", order, "onPay");
            assertTrue(Host.waitFor(10, () -> { settle(); return page.getReloadInvocations() > 0; }));
        } finally {
            status.set(null, "6001");
        }
    }

    /**
     * Logout must clear both the in-memory user map and the serialized token, start LoginActivity,
     * finish the web screen and still answer the page.
     */
    @Test
    public void bridgeLogoutClearsTheLoginAndOpensLogin() throws Exception {
        WebActivity web = web("mywallet");
        bridge(web, "logout", "{}", "onLogout");
        assertNull(Global.USERINFOMAP);
        assertNull(Global.readSerializeData(app, "com_dalnoren_xiaoqu_token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
        assertEquals("javascript:c3_navtive_user.callback('onLogout')", lastUrl(web));
    }

    @Test
    public void bridgeBindsQqAndWeChat() throws Exception {
        WebActivity web = web("memberinfo");
        bridge(web, "bind_third", "{\"third_type\":\"qq\"}", "onQQ");
        assertTrue(Host.waitFor(5, () -> lastUrl(web).startsWith("javascript:c3_navtive_user.callback('onQQ',")));
        String[] answer = lastUrl(web).replaceAll(".*,'(.*)'\\);$", "$1").split(",");
        assertEquals(3, answer.length);
        assertEquals("QQ\\u7528\\u6237" + answer[0].substring(0, 6), answer[1]);
        assertEquals("https://qq.example/avatar/" + answer[0] + ".png", answer[2]);

        // WeChat is asked; its answer (played here, no WeChat app) has its code exchanged and the user's info fetched
        bridge(web, "bind_third", "{\"third_type\":\"weixin\"}", "onWX");
        bridge(web, "coco_close_loading", "{}", "");   // the page goes on while WeChat asks the user
        // The code is issued for a name built from the phone, which the first answer field must
        // echo back; the WeChat name ends with the phone's last four digits.
        Host.start(Host.weChatAnswer(Host.server.issueWeChatCode("wx_bind_" + phone)));
        assertTrue(Host.waitFor(10, () -> lastUrl(web).startsWith("javascript:c3_navtive_user.callback('onWX',")));
        answer = lastUrl(web).replaceAll(".*,'(.*)'\\);$", "$1").split(",");
        assertEquals("wx_bind_" + phone, answer[0]);
        assertEquals("\\u5fae\\u4fe1\\u7528\\u6237" + phone.substring(phone.length() - 4), answer[1]);
        assertTrue(answer[2].startsWith(Host.server.baseUrl()));

        // a second bind, by another WeChat user, answers its own command, not the first one's
        bridge(web, "bind_third", "{\"third_type\":\"weixin\"}", "onWX2");
        Host.start(Host.weChatAnswer(Host.server.issueWeChatCode("wx_bind2_" + phone)));
        assertTrue(Host.waitFor(10, () -> lastUrl(web).startsWith("javascript:c3_navtive_user.callback('onWX2',")));
        assertEquals("wx_bind2_" + phone, lastUrl(web).replaceAll(".*,'(.*)'\\);$", "$1").split(",")[0]);
    }

    /**
     * The same tab list reaches TabViewWebActivity in two ways: as a bridge command, and as a URL
     * the web view client intercepts. shouldOverrideUrlLoading must return true for that route, so
     * the web view does not load it. The content goes URL-encoded in the query.
     */
    @Test
    public void bridgeOpensTabViewByCommandAndByAppRoute() throws Exception {
        WebActivity web = web("mywallet");
        String content = "[{\"title\":\"我领取的\",\"url\":\"" + Global.H5Map.get("big_pize") + "\"},"
                + "{\"title\":\"我发出的\",\"url\":\"" + Global.H5Map.get("mywallet") + "\"}]";
        bridge(web, "open_tabview", "{\"title\":\"我的钻石\",\"content\":" + GSON.toJson(content) + "}", "");
        assertTabView(shadowOf(web).getNextStartedActivity());

        WebView page = webView(web);
        String route = "http://dalnoren-app/open_tabview?title=" + URLEncoder.encode("我的钻石", "UTF-8")
                + "&content=" + URLEncoder.encode(content, "UTF-8");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, route));
        settle();
        assertTabView(shadowOf(web).getNextStartedActivity());
    }

    /**
     * Each command here must change nothing: nothing is started, the last URL stays as it was, and
     * no dialog, toast or finish occurs. The page URL in the data gives any command that reads a
     * URL something to act on.
     */
    @Test
    public void unknownAndEmptyBridgeCommandsLeaveThePageAsItWas() throws Exception {
        WebActivity web = web("mywallet");
        String url = lastUrl(web);
        for (String command : Arrays.asList("no_such_command", "start_chat", "start_group_chat", "give_gift",
                "change_language", "open_video", "setting", "add_circle")) {
            bridge(web, command, "{\"url\":\"" + Global.H5Map.get("big_pize") + "\"}", "cb");
            // The command name is the assertion message, so a failure names the command that broke
            // the rule.
            assertNull(command, shadowOf(web).getNextStartedActivity());
            assertEquals(command, url, lastUrl(web));
            assertNull(command, ShadowDialog.getLatestDialog());
            assertNull(command, ShadowToast.getLatestToast());
            assertFalse(command, web.isFinishing());
        }
    }

    // ---- tabbed web ----

    @Test
    public void tabbedWebLoadsEachTabWhenFirstShownAndBackCloses() throws Exception {
        // The profile's dynamic entry opens the tabbed screen with two tabs. Only the first tab's
        // web view loads at start, so the second has no URL until its tab is clicked. Then the
        // pager moves to position 1 and loads that tab's own page.
        Activity me = Host.start(new Intent(app, MiMeActivity.class));
        me.findViewById(R.id.tv_mime_dynamic).performClick();
        TabViewWebActivity tabs = Host.follow(me, 5);
        assertEquals("我的钻石", ((Toolbar) tabs.findViewById(R.id.toolbar_base_activity)).getTitle().toString());
        TabLayout bar = tabs.findViewById(R.id.tablayout_fragment_web);
        assertEquals(2, bar.getTabCount());
        assertEquals("我领取的", bar.getTabAt(0).getText().toString());
        assertEquals("我发出的", bar.getTabAt(1).getText().toString());

        ViewPager pager = tabs.findViewById(R.id.viewpager_fragment_web);
        MyWebView first = (MyWebView) pager.getChildAt(0), second = (MyWebView) pager.getChildAt(1);
        String base = Host.server.baseUrl() + "h5/";
        assertTrue(shadowOf(first.getCurrentWebview()).getLastLoadedUrl().startsWith(base + "hb_received?type=1&token=" + user.get("token") + "&timestep="));
        assertNull(shadowOf(second.getCurrentWebview()).getLastLoadedUrl());

        ((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shadowOf(second.getCurrentWebview()).getLastLoadedUrl().startsWith(base + "hb_sent?type=2&token=" + user.get("token")));

        tabs.findViewById(R.id.image_tabview_web_back).performClick();
        assertTrue(tabs.isFinishing());
    }

    // ---- wallet records ----

    @Test
    public void walletRecordsOpenFromTheBridgeWithFiveViews() throws Exception {
        // Three one-cent claims give a header of ￥0.03, and one sent packet of 1.00 gives the send
        // view a single row. Logging in again picks up the user info after these changes.
        String mine = user.get("token");
        claims(mine, 3);
        send(mine, "我发的", "1.00");
        user = Host.login(phone);   // the user info as it now stands
        RedPacketGuActivity gu = wallet();
        assertEquals("钻石价值", text(gu, R.id.tv_rpg_header_title));
        assertEquals("￥0.03", text(gu, R.id.tv_rpg_header_num));
        assertTrue(Host.waitFor(10, () -> rows(gu) == 3));
        assertTrue(Host.texts(gu).contains("+0.01"));

        String price = ((List<Map<String, String>>) Host.post("api/mywallet/trend_list", "token=" + mine).get("response")).get(0).get("stocks_price");
        // Each row holds a view title, the expected header text, and the expected row count, where
        // null means any count above zero. Row i goes with filter id i+2. For example, i=0 clicks
        // tv_rpg_filter_2 and expects "钻石数", "3" and three rows.
        String[][] views = {{"钻石数", "3", "3"}, {"钻石价", "￥" + price, null}, {"发宝藏", "￥1.00", "1"}, {"提现记录", "￥0.03", "0"}};
        for (int i = 0; i < views.length; i++) {
            gu.mTxtMiddleTitle.performClick();
            PopupWindow top = shadowOf(app).getLatestPopupWindow();
            top.getContentView().findViewById(new int[]{R.id.tv_rpg_filter_2, R.id.tv_rpg_filter_3, R.id.tv_rpg_filter_4, R.id.tv_rpg_filter_5}[i]).performClick();
            assertFalse(top.isShowing());
            assertEquals(views[i][0], gu.mTxtMiddleTitle.getText().toString());
            assertEquals(views[i][0], text(gu, R.id.tv_rpg_header_title));
            String[] view = views[i];
            // The header and the row count are checked in one condition, because rows() returns -1
            // during a load, so a stale header from the previous view cannot pass on its own.
            assertTrue(view[0], Host.waitFor(10, () -> view[1].equals(text(gu, R.id.tv_rpg_header_num))
                    && (view[2] == null ? rows(gu) > 0 : rows(gu) == Integer.parseInt(view[2]))));
        }
    }

    /**
     * The send view and then the withdrawal view are chosen back to back without waiting. The
     * screen must end with the withdrawal view's zero rows, and not with the send view's one row
     * arriving late.
     */
    @Test
    public void walletViewChosenWhileAnotherLoadsShowsOnlyItsOwnRows() throws Exception {
        String mine = user.get("token");
        claims(mine, 3);
        send(mine, "我发的", "1.00");
        RedPacketGuActivity gu = wallet();
        assertTrue(Host.waitFor(10, () -> rows(gu) == 3));
        for (int id : new int[]{R.id.tv_rpg_filter_4, R.id.tv_rpg_filter_5}) {   // 发宝藏, then at once 提现记录 (none)
            gu.mTxtMiddleTitle.performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        }
        Host.idleFor(1);
        // rows() is -1 while a load runs, so this also requires that loading has finished after
        // the idle.
        assertEquals(0, rows(gu));
    }

    /**
     * With 11 claims, the first page shows 10 and loading more adds the 11th. The pay-type filter
     * then starts over from the first page: one type gives 0 rows and the claim type gives 10
     * again. After a new 0.05 claim, a refresh still shows 10 rows, now including +0.05.
     */
    @Test
    public void walletRecordsFilterByPayTypeRefreshAndLoadMore() throws Exception {
        String mine = user.get("token");
        claims(mine, 11);
        RedPacketGuActivity gu = wallet();
        assertTrue(Host.waitFor(10, () -> rows(gu) == 10));
        scrollToEnd(gu);
        assertTrue(Host.waitFor(10, () -> rows(gu) == 11));

        // the pay-type filter: 邀请奖励 lists none of the claims, 领取钻石 lists them
        filter(gu, R.id.tv_rpg_bottom_filter_3);
        assertTrue(Host.waitFor(10, () -> rows(gu) == 0));
        filter(gu, R.id.tv_rpg_bottom_filter_1);
        assertTrue(Host.waitFor(10, () -> rows(gu) == 10));

        String sender = token(phone());
        Host.post("api/baina/take", "token=" + mine + "&id=" + send(sender, "新的", "0.05"));
        pull(gu.findViewById(R.id.swiperefresh_my));
        assertTrue(Host.waitFor(10, () -> rows(gu) == 10 && Host.texts(gu).contains("+0.05")));
    }

    /**
     * Ten claims fill page 1 exactly, so loading more gets an empty page 2 and the count stays at
     * 10. One more claim then fills page 2, and the next load-more must ask for page 2 again
     * rather than page 3 to reach 11 rows.
     */
    @Test
    public void emptyPageRollsBackSoTheNextLoadMoreAsksTheSamePage() throws Exception {
        String mine = user.get("token");
        claims(mine, 10);
        RedPacketGuActivity gu = wallet();
        assertTrue(Host.waitFor(10, () -> rows(gu) == 10));
        scrollToEnd(gu);   // page 2: empty
        assertTrue(Host.waitFor(10, () -> rows(gu) == 10));

        claims(mine, 1);   // page 2 now holds the oldest record
        scrollToEnd(gu);
        assertTrue(Host.waitFor(10, () -> rows(gu) == 11));
    }

    // ---- helpers ----

    private static String phone() {
        // The random part ranges from 10000000 up to 99999998, so the number is always 139 plus
        // eight digits, eleven digits in all.
        return "139" + (10000000 + (int) (Math.random() * 89999999));
    }

    /** Another user's token: registered and logged in by its own client. */
    private static String token(String phone) throws Exception {
        // Registration needs the SMS code the server last issued for this phone, so the send call
        // must come first.
        Host.post("api/sms/send", "phone=" + phone + "&event=register");
        Host.post("api/user/register", "phone=" + phone + "&password=pw123456&captcha=" + Host.server.lastSmsCode(phone));
        Map<String, Object> reply = Host.post("api/user/login", "phone=" + phone + "&password=pw123456");
        return ((Map<String, Map<String, String>>) reply.get("response")).get("userinfo").get("token");
    }

    /**
     * The amount is sent as written, for example "0.01", with one packet, and the title is
     * URL-encoded because it may hold Chinese text.
     */
    private static String send(String token, String title, String amount) throws Exception {
        Map<String, Object> reply = Host.post("api/baina/send", "token=" + token + "&title=" + URLEncoder.encode(title, "UTF-8")
                + "&amount=" + amount + "&count=1&lat=30.5&lng=114.3");
        // The first 14 characters of ordersn are the timestamp, so substring(14) leaves the id;
        // for example "20000101120000" + "57" gives "57".
        return ((Map<String, String>) reply.get("response")).get("ordersn").substring(14);   // yyyyMMddHHmmss + id
    }

    /** That many one-cent packets from another user, each claimed by the holder of token. */
    private static void claims(String token, int count) throws Exception {
        // A single new sender funds all the packets, so the claims show up as coming from someone
        // else.
        String sender = token(phone());
        for (int i = 0; i < count; i++) {
            Host.post("api/baina/take", "token=" + token + "&id=" + send(sender, "分红" + i, "0.01"));
        }
    }

    /** WebActivity on an H5 page, started as MiMeActivity.intoWebActivity starts it. */
    private WebActivity web(String key) throws Exception {
        // The URL extra is the bare table value with no token, so the token URL checked in
        // webPageLoadsWithTokenShowsTitleAndReloadsOnPull must be built by WebActivity itself.
        WebActivity web = Host.start(new Intent(app, WebActivity.class).putExtra("url", Global.H5Map.get(key)));
        settle();
        return web;
    }

    /** The wallet page's hongbaogu command, then the screen it opens. */
    private RedPacketGuActivity wallet() throws Exception {
        // The wallet screen is reached only through the bridge command, so each wallet test also
        // exercises open_new_window.
        WebActivity web = web("mywallet");
        bridge(web, "open_new_window", "{\"newtag\":\"hongbaogu\"}", "");
        return Host.follow(web, 5);
    }

    /**
     * The page's WebView sits inside MyWebView and is taken through getCurrentWebview, the view
     * whose shadow holds the loaded URLs and registered interfaces.
     */
    private static WebView webView(Activity activity) {
        return ((MyWebView) activity.findViewById(R.id.view_my_webview)).getCurrentWebview();
    }

    /** What the page's script does: CocoObj.AppAction(json). */
    private static void bridge(Activity activity, String protocol, String data, String callback) throws Exception {
        // Data is placed into the JSON unquoted, so it must already be valid JSON text. The
        // callback is placed inside quotes without escaping, so names are kept to plain words. A
        // settle follows because many commands post their work to the main thread.
        MyWebView.getHtmlObject js = (MyWebView.getHtmlObject) shadowOf(webView(activity)).getJavascriptInterface("CocoObj");
        js.AppAction("{\"protocol\":\"" + protocol + "\",\"data\":" + data + ",\"callback\":\"" + callback + "\"}");
        settle();
    }

    /**
     * Returns null until the web view has loaded anything, so callers that call startsWith on it
     * assume a page was loaded first.
     */
    private static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs what is due on the main thread, layout frames and short delays included. */
    private static void settle() {
        // 300 ms of virtual time moves past short postDelayed steps, and Robolectric runs it
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows shown, once no load runs (refresh spinner stopped, pull enabled again after a load-more); else -1. */
    private static int rows(RedPacketGuActivity gu) {
        // Settling first lets finished replies reach the adapter before the count is read, so
        // polling with Host.waitFor sees progress.
        settle();
        SwipeRefreshLayout swipe = gu.findViewById(R.id.swiperefresh_my);
        return swipe.isRefreshing() || !swipe.isEnabled() ? -1
                : ((RecyclerView) gu.findViewById(R.id.recyclerview_my)).getAdapter().getItemCount();
    }

    /** A finger scroll up and then down to the list's end: the list starts loading more. */
    private static void scrollToEnd(RedPacketGuActivity gu) {
        // Scrolling up first means the downward scroll reaches the end as a fresh movement. The
        // swipe layout turning disabled is the sign that load-more has started, and rows() waits
        // for that to clear.
        RecyclerView list = gu.findViewById(R.id.recyclerview_my);
        list.scrollBy(0, -100000);
        settle();
        list.scrollBy(0, 100000);
        assertFalse(gu.findViewById(R.id.swiperefresh_my).isEnabled());
    }

    /**
     * "筛选" is matched by text because the toolbar button has no id used here; choosing an item
     * must also close the bottom popup.
     */
    private void filter(RedPacketGuActivity gu, int id) {
        find(gu.findViewById(R.id.toolbar_base_activity), TextView.class, "筛选").performClick();
        PopupWindow bottom = shadowOf(app).getLatestPopupWindow();
        bottom.getContentView().findViewById(id).performClick();
        assertFalse(bottom.isShowing());
    }

    /** A pull on a swipe-refresh layout, as the widget reports it once its spinner has settled. */
    private static void pull(View layout) throws Exception {
        // Only the listener is called, so the swipe layout's own refreshing flag is never set by
        // this call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The uploaded picture as the server serves it back, from the url the page's callback got. */
    private static byte[] uploaded(Activity web, String callback) throws Exception {
        // The callback carries a server path. For example, 'onAvatar','up/a.png'); turns into
        // baseUrl + "up/a.png" once the prefix and the trailing "');" are removed.
        String prefix = "javascript:c3_navtive_user.callback('" + callback + "','";
        assertTrue(Host.waitFor(10, () -> lastUrl(web).startsWith(prefix)));
        return get(Host.server.baseUrl() + lastUrl(web).substring(prefix.length()).replace("');", ""));
    }

    /**
     * Just enough of a ResolveInfo for the package manager to report an activity for
     * ACTION_IMAGE_CAPTURE.
     */
    private static ResolveInfo resolveInfo() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "com.android.camera.Camera";
        return info;
    }

    /**
     * The content extra must arrive as a serializable list of maps, with titles in the same order
     * as the tab list that was sent.
     */
    private static void assertTabView(Intent intent) {
        assertEquals(TabViewWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("我的钻石", intent.getStringExtra("title"));
        List<Map<String, Object>> tabs = (List<Map<String, Object>>) intent.getSerializableExtra("content");
        assertEquals(Arrays.asList("我领取的", "我发出的"), Arrays.asList(tabs.get(0).get("title"), tabs.get(1).get("title")));
    }

    /**
     * No text filter, so the first view of the type found in depth-first order is returned.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** The first view of that type (and text, when given) under root. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, checking the parent before its children. When text is given, the type must
        // be a TextView or a subclass, because the match casts to TextView. It returns null if
        // nothing matches.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the whole response into memory in 8 KB chunks until read reports the end, and closes
     * the stream even when a read fails.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
