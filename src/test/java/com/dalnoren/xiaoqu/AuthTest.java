/*
 * Drives the start, registration, phone-login, password-reset, WeChat-login and logout flows
 * through real screens under Robolectric, against the server Host runs on this machine. Each test
 * starts screens with Host.start or Host.follow, fills fields and clicks through the private
 * helpers, then checks the next started activity, toasts, server state and what Global kept.
 * Before every test, setUp empties local broadcasts and the in-memory user. The server itself is
 * shared by all tests, so each test makes its own phone number or openid to keep its users apart.
 */
package com.dalnoren.xiaoqu;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoren.xiaoqu.activity.ForgetPasswordActivity;
import com.dalnoren.xiaoqu.activity.LoginActivity;
import com.dalnoren.xiaoqu.activity.MainActivity;
import com.dalnoren.xiaoqu.activity.MiMeActivity;
import com.dalnoren.xiaoqu.activity.RegisterActivity;
import com.dalnoren.xiaoqu.activity.StartActivity;
import com.dalnoren.xiaoqu.data.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, register, phone login, password reset, WeChat login; their rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * File keys under which Global serializes the WeChat login info and the server token; tests
     * read them back to check what was saved or cleared.
     */
    private static final String LOGININFO = "com_dalnoren_xiaoqu_logininfo", TOKEN = "com_dalnoren_xiaoqu_token";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Receivers registered by earlier tests' screens are dropped here, so a broadcast reaches
        // only this test's screens.
        Host.startServer();
        // No signed-in user in memory at the start, so anything that logs the user in must come
        // from saved files or the server.
        Global.USERINFOMAP = null;
    }

    @Test
    public void startWithoutSavedLoginOpensLogin() throws Exception {
        Activity start = Host.start(new Intent(app, StartActivity.class));
        // next waits up to 15 seconds for StartActivity's own decision, so a delayed start still
        // passes.
        assertEquals(LoginActivity.class.getName(), next(start).getComponent().getClassName());
    }

    @Test
    public void startWithRefusedSavedLoginOpensLogin() throws Exception {
        // The server has never issued this WeChat token, so the saved login cannot be restored and
        // the test expects the fallback with the toast below.
        saveLogin("not-a-wechat-token", "o-unknown", "u-unknown");
        Activity start = Host.start(new Intent(app, StartActivity.class));
        assertEquals(LoginActivity.class.getName(), next(start).getComponent().getClassName());
        assertEquals("微信授权无效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerWithSmsCodeCreatesUser() throws Exception {
        String phone = phone();
        // Clicking fast-register asks the login screen to start RegisterActivity; follow waits up
        // to 5 seconds for that start and then creates the new screen.
        Activity register = Host.follow(click(Host.start(new Intent(app, LoginActivity.class)), R.id.tv_login_fast_register), 5);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.edit_register_phone, phone);
        // click returns the activity, so the same chain finds the countdown view; waitFor turns
        // the looper until TimingView has started its 60-second count.
        TextView getCode = click(register, R.id.timing_register_code).findViewById(R.id.timing_register_code);
        assertTrue(Host.waitFor(10, () -> "60s".equals(getCode.getText().toString())));
        // While counting, TimingView is disabled, so a second code request cannot be sent.
        assertFalse(getCode.isEnabled());
        type(register, R.id.edit_register_pwd, "secret1");
        // The server records the last code it sent per phone, so the test types the real one.
        type(register, R.id.edit_register_code, Host.server.lastSmsCode(phone));
        click(register, R.id.tv_register_register);
        // A successful registration finishes the register screen.
        assertTrue(Host.waitFor(10, register::isFinishing));
        assertNotNull(Host.server.state().user(phone));
        // Gson reads JSON numbers as Double, hence 200.0; logging in straight through the API
        // confirms the password stored is the one typed.
        assertEquals(200.0, Host.post("api/user/login", "phone=" + phone + "&password=secret1").get("code"));
    }

    @Test
    public void phoneLoginOpensMainAndEyeTogglesMasking() throws Exception {
        String phone = phone();
        Host.post("api/sms/send", "phone=" + phone + "&event=register");
        // The account is made through the server API, so only the login screen is under test here.
        Host.post("api/user/register", "phone=" + phone + "&password=pw1234&captcha=" + Host.server.lastSmsCode(phone));
        Activity login = Host.start(new Intent(app, LoginActivity.class));
        type(login, R.id.edit_login_phone, phone);
        EditText pwd = type(login, R.id.edit_login_pwd, "pw1234");
        // The password field starts masked; each tap on the eye switches between masked and plain,
        // and two taps return to masked.
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.image_login_pwd_hide);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login, R.id.image_login_pwd_hide);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.tv_login_login);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        // The user in memory must be the server's user for this phone, and the token in memory
        // must equal the one saved under TOKEN.
        assertEquals(Host.server.state().user(phone).get("id"), Global.USERINFOMAP.get("id"));
        assertEquals(Global.USERINFOMAP.get("token"), Global.readSerializeData(app, TOKEN));
    }

    @Test
    public void resetPasswordWithSmsCodeChangesPassword() throws Exception {
        String phone = phone();
        Host.post("api/sms/send", "phone=" + phone + "&event=register");
        Host.post("api/user/register", "phone=" + phone + "&password=old123&captcha=" + Host.server.lastSmsCode(phone));
        Activity reset = Host.follow(click(Host.start(new Intent(app, LoginActivity.class)), R.id.tv_login_forget_pwd), 5);
        assertTrue(reset instanceof ForgetPasswordActivity);
        // The registration code is kept so the test can show the reset request sends a new one;
        // lastSmsCode then returns the newer code.
        String registerCode = Host.server.lastSmsCode(phone);
        type(reset, R.id.edit_forget_password_phone, phone);
        TextView getCode = click(reset, R.id.timing_forget_password_code).findViewById(R.id.timing_forget_password_code);
        assertTrue(Host.waitFor(10, () -> "60s".equals(getCode.getText().toString())));
        String code = Host.server.lastSmsCode(phone);
        assertFalse(code.equals(registerCode));
        type(reset, R.id.edit_forget_password_code, code);
        type(reset, R.id.edit_forget_password_pwd, "new456");
        click(reset, R.id.tv_forget_password_confirm);
        assertTrue(Host.waitFor(10, reset::isFinishing));
        assertEquals(200.0, Host.post("api/user/login", "phone=" + phone + "&password=new456").get("code"));
        // 400 for the old password shows the reset replaced it rather than adding a second one.
        assertEquals(400.0, Host.post("api/user/login", "phone=" + phone + "&password=old123").get("code"));
    }

    @Test
    public void weChatLoginOpensMainAndIsRestoredAtNextStart() throws Exception {
        // A fresh openid per run keeps this WeChat user apart from others on the shared server.
        String openid = "o" + System.nanoTime();
        Activity login = click(Host.start(new Intent(app, LoginActivity.class)), R.id.tv_login_wechat);
        // The test plays WeChat's reply: WXEntryActivity is started with a code the server issued
        // for this openid, and its broadcast reaches the login screen.
        Host.start(Host.weChatAnswer(Host.server.issueWeChatCode(openid)));
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        Map<String, String> user = Host.server.state().user(openid);
        assertEquals(user.get("id"), Global.USERINFOMAP.get("id"));
        // The saved login info carries the openid and the access token the server handed out.
        Map<?, ?> saved = (Map<?, ?>) Global.readSerializeData(app, LOGININFO);
        assertEquals(openid, saved.get("openid"));
        assertEquals(user.get("access_token"), saved.get("access_token"));

        // Clearing the in-memory user leaves only the saved login info, so the second start proves
        // StartActivity restores the user from it.
        Global.USERINFOMAP = null;
        Activity start = Host.start(new Intent(app, StartActivity.class));
        assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
        assertEquals(user.get("id"), Global.USERINFOMAP.get("id"));
    }

    @Test
    public void weChatAnswerWithUnknownCodeKeepsLoginOpen() throws Exception {
        Activity login = click(Host.start(new Intent(app, LoginActivity.class)), R.id.tv_login_wechat);
        // A code the server never issued.
        Host.start(Host.weChatAnswer("0123456789abcdef"));
        // The failure shows only as a log under the tag 登录失败, so the test waits for that log
        // instead of a screen change.
        assertTrue(Host.waitFor(10, () -> !ShadowLog.getLogsForTag("登录失败").isEmpty()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // Nothing is saved on failure, so the next start still opens the login screen.
        assertNull(Global.readSerializeData(app, LOGININFO));
    }

    @Test
    public void emptyFieldsGiveTheirToasts() throws Exception {
        // Messages come from the app's string resources, so a change of wording does not break the
        // test.
        String phoneMsg = app.getString(R.string.please_input_phone), pwdMsg = app.getString(R.string.please_input_pwd),
                codeMsg = app.getString(R.string.please_input_code);
        Activity login = Host.start(new Intent(app, LoginActivity.class));
        // toast asserts exactly one toast per click; the login button checks the phone before the
        // password.
        assertEquals(phoneMsg, toast(login, R.id.tv_login_login));
        type(login, R.id.edit_login_phone, "13900000000");
        assertEquals(pwdMsg, toast(login, R.id.tv_login_login));

        // The login screen stays open, so the same screen can start register and later reset; each
        // follow starts the screen that click asked for.
        Activity register = Host.follow(click(login, R.id.tv_login_fast_register), 5);
        // The code button also checks the phone first, so no SMS request goes out without a
        // number.
        assertEquals(phoneMsg, toast(register, R.id.timing_register_code));
        assertEquals(phoneMsg, toast(register, R.id.tv_register_register));
        type(register, R.id.edit_register_phone, "13900000000");
        assertEquals(pwdMsg, toast(register, R.id.tv_register_register));
        type(register, R.id.edit_register_pwd, "pw");
        // Register checks phone, then password, then code.
        assertEquals(codeMsg, toast(register, R.id.tv_register_register));

        Activity reset = Host.follow(click(login, R.id.tv_login_forget_pwd), 5);
        assertEquals(phoneMsg, toast(reset, R.id.timing_forget_password_code));
        assertEquals(phoneMsg, toast(reset, R.id.tv_forget_password_confirm));
        type(reset, R.id.edit_forget_password_phone, "13900000000");
        // Reset checks the code before the password, unlike register.
        assertEquals(codeMsg, toast(reset, R.id.tv_forget_password_confirm));
        type(reset, R.id.edit_forget_password_code, "1234");
        assertEquals(pwdMsg, toast(reset, R.id.tv_forget_password_confirm));
    }

    @Test
    public void unknownTokenLogsOut() throws Exception {
        // A signed-in state whose token the server does not know; opening MiMeActivity makes the
        // app send it to the server.
        Global.updateLoginUserInfo(app, "wx-token", "o-gone", "u-gone");
        Global.serializeData(app, "token-the-server-never-issued", TOKEN);
        Activity me = Host.start(new Intent(app, MiMeActivity.class));
        // A rejected token sends the user to login and clears the saved token, the saved login
        // info and the user in memory.
        assertEquals(LoginActivity.class.getName(), next(me).getComponent().getClassName());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(Global.readSerializeData(app, TOKEN));
        assertNull(Global.readSerializeData(app, LOGININFO));
        assertNull(Global.USERINFOMAP);
    }

    // ---- helpers ----

    private static String phone() {
        // Builds an 11-digit number: 137 and the last eight digits of the microsecond clock,
        // zero-padded; micros 1234567890123 gives 13767890123. Calls made in different
        // microseconds get different numbers.
        return "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    private void saveLogin(String accessToken, String openid, String unionid) {
        // Writes the WeChat login info to its file.
        Global.updateLoginUserInfo(app, accessToken, openid, unionid);
        // USERINFOMAP is cleared after writing, leaving the saved file as the only trace of the
        // login.
        Global.USERINFOMAP = null;
    }

    private static Activity click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a button that is not
        // wired fails here.
        assertTrue(activity.findViewById(id).performClick());
        return activity;
    }

    /** Clicks and returns the one toast the click gave. */
    private static String toast(Activity activity, int id) {
        int shown = ShadowToast.shownToastCount();
        click(activity, id);
        // Exactly one new toast: none means the check was skipped, two means more than one rule
        // fired.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    private static EditText type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.setText(text);
        return edit;
    }

    /** The next activity the given one starts, waited for on the main looper. */
    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent; getNextStartedActivity removes
        // the intent it returns, so it is kept the moment it appears.
        assertTrue(Host.waitFor(15, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }
}
