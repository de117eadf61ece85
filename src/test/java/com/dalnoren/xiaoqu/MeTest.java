/*
 * Robolectric tests that drive the Me screen, the invite card and the points list against the
 * local server reached through Host, each test under its own freshly logged-in user. Every test
 * starts the main screen through main(), which waits until the H5 address table and the user's
 * points have arrived. It then walks to the screen under test with tap(), which returns the intent
 * a click starts. Checks cover the views shown, the intents started and the server's own records.
 * The tests lean on static state that outlives a single screen: Global.H5Map, Global.USERINFOMAP,
 * SharePopupWindow.shareType and BaseActivity.CONTEXTLIST.
 */
package com.dalnoren.xiaoqu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnoren.xiaoqu.activity.JiFenActivity;
import com.dalnoren.xiaoqu.activity.LoginActivity;
import com.dalnoren.xiaoqu.activity.MainActivity;
import com.dalnoren.xiaoqu.activity.MiMeActivity;
import com.dalnoren.xiaoqu.activity.ShareActivity;
import com.dalnoren.xiaoqu.activity.TabViewWebActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.activity.BaseActivity;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.view.MyRecyclerView;
import com.dalnoren.xiaoqu.view.SharePopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Me, invite/share, points, each opened from the map tab as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Application context used to build intents, register the broadcast receiver and read the
     * serialized login data.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The main screen of a logged-in user, once its H5 table and user-info refresh have come in. */
    private MainActivity main(String expectJifen) throws Exception {
        // Called before the main screen is built, as PacketTest's setup does too.
        Global.getScreenWH(app);
        // H5Map is static and outlives earlier tests in the same run; clearing it makes the wait
        // below see a table fetched by this main screen.
        Global.H5Map = null;
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        // Both conditions must hold together: for example pointsShowFiguresListAndClaimARow passes
        // "10" because one stock claim credited 10 points before the screen opened, while fresh
        // users pass "0".
        assertTrue(Host.waitFor(10, () -> Global.H5Map != null && expectJifen.equals(Global.USERINFOMAP.get("jifen"))));
        return main;
    }

    /** Taps the view and returns the intent of the screen that the tap starts. */
    private Intent tap(Activity from, View view) throws Exception {
        while (shadowOf(from).getNextStartedActivity() != null) ;
        // The empty loop above drains intents already recorded on the shadow, so the intent read
        // after this click is the one this tap started.
        view.performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it at the
        // moment it becomes non-null.
        assertTrue(Host.waitFor(5, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * Looks the view up by id on the activity the tap starts from.
     */
    private Intent tap(Activity from, int id) throws Exception {
        return tap(from, from.findViewById(id));
    }

    /**
     * The started screen must be WebActivity with url = server base + "h5/" + key; for key
     * "memberinfo" that is baseUrl + "h5/memberinfo", so the H5 table must map each key to this
     * server.
     */
    private static void assertWeb(Intent intent, String h5key) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Host.server.baseUrl() + "h5/" + h5key, intent.getStringExtra("url"));
    }

    /**
     * Downloads and decodes the picture the server serves, used as the expected image.
     */
    private static Bitmap serverImage(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Returns false while the view holds no bitmap drawable yet (nothing loaded), so waitFor keeps
     * polling; both bitmaps must be at least 33 pixels wide and tall or getPixel throws.
     */
    private static boolean shows(ImageView view, Bitmap image) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Width plus one sample pixel is a cheap likeness test, not a full comparison.
        return shown.getWidth() == image.getWidth() && shown.getPixel(32, 32) == image.getPixel(32, 32);
    }

    /**
     * A picture loaded and fitted (scaled, rounded) to the view's size; the error icon keeps its own
     * size. Robolectric's canvas does not paint scaled pixels, so only the size tells.
     */
    private static boolean fitted(ImageView view) {
        // Matches only when the layout params carry a fixed pixel width; a match_parent or
        // wrap_content view never counts as fitted.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == view.getLayoutParams().width;
    }

    /**
     * Every Host.post body in these tests starts with this form field.
     */
    private static String token(Map<String, String> user) {
        return "token=" + user.get("token");
    }

    /**
     * Needed for casting the serializable tab list extra to List<Map>.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void meShowsProfileFromServerAndOpensItsPages() throws Exception {
        // Each test uses a different number, so points, packets and rows booked by one test do not
        // show up in another.
        Map<String, String> login = Host.login("13800001201");
        MainActivity main = main("0");
        // Built through an ActivityController rather than Host.start so the test can pause and
        // resume this screen later.
        ActivityController<MiMeActivity> c = Robolectric.buildActivity(MiMeActivity.class,
                tap(main, R.id.image_redpacket_topbar_avatar)).setup();
        MiMeActivity me = c.get();
        TextView name = me.findViewById(R.id.tv_mime_username);
        // The nickname comes from an asynchronous fetch, so it is polled for.
        assertTrue(Host.waitFor(10, () -> login.get("nickname").equals(name.getText().toString())));
        // The id label uses a full-width colon before the server id.
        assertEquals("ID：" + login.get("id"), ((TextView) me.findViewById(R.id.tv_mime_id)).getText().toString());
        // The expected avatar is whatever the server serves at the user's avatar url.
        Bitmap avatar = serverImage(login.get("avatar"));
        assertTrue(Host.waitFor(10, () -> shows(me.findViewById(R.id.image_mime_avatar), avatar)));

        // Robolectric only records started activities, so after each tap the Me screen stays in
        // front for the next one.
        assertWeb(tap(me, R.id.relative_mime_userinfo), "memberinfo");
        assertWeb(tap(me, R.id.tv_mime_city), "myzhucheng");
        assertWeb(tap(me, R.id.tv_mime_service), "online_service");
        assertWeb(tap(me, R.id.tv_mime_strategy), "hunt_treasure");
        assertWeb(tap(me, R.id.tv_mime_award), "treasure_big_pize");

        // back on the Me screen its resume fetches the user info again: points claimed meanwhile show up
        c.pause();
        // Claimed directly through the API while the screen is paused, for the row whose id is the
        // user id followed by "-1"; the screen cannot have seen it.
        Host.post("api/task/get_jifen_stock", token(login) + "&id=" + login.get("id") + "-1");
        c.resume();
        // The resume must have fetched the user info again for the new total of 10 to reach
        // USERINFOMAP.
        assertTrue(Host.waitFor(10, () -> "10".equals(Global.USERINFOMAP.get("jifen"))));

        Intent packets = tap(me, R.id.tv_mime_dynamic);
        assertEquals(TabViewWebActivity.class.getName(), packets.getComponent().getClassName());
        assertEquals("我的钻石", packets.getStringExtra("title"));
        // The tab list travels as a serializable extra of maps, each with a title and a url.
        List<Map<String, Object>> tabs = (List<Map<String, Object>>) packets.getSerializableExtra("content");
        // Title and url are joined with "|" so one assertion checks both halves of the first tab.
        assertEquals("我领取的|" + Host.server.baseUrl() + "h5/hb_received", tabs.get(0).get("title") + "|" + tabs.get(0).get("url"));
        assertEquals("我发出的", tabs.get(1).get("title"));

        assertEquals(ShareActivity.class.getName(), tap(me, R.id.tv_mime_invite).getComponent().getClassName());
    }

    @Test
    public void logoutAsksFirstThenClearsLoginAndClosesScreens() throws Exception {
        // Separate user so the logout cannot touch another test's login.
        Map<String, String> login = Host.login("13800001202");
        MainActivity main = main("0");
        MiMeActivity me = Host.start(tap(main, R.id.image_redpacket_topbar_avatar));
        // Waits until the login info is on disk, so its later absence is caused by the logout and
        // not by timing.
        assertTrue(Host.waitFor(10, () -> Global.readSerializeData(app, "com_dalnoren_xiaoqu_logininfo") != null));

        me.findViewById(R.id.tv_mime_logout).performClick();
        // The app shows an AppCompat dialog; its message sits in the platform message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels: the checks below show the token, the user map and both
        // screens untouched and no new screen started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(5, () -> !dialog.isShowing()));
        assertEquals(login.get("token"), Global.readSerializeData(app, "com_dalnoren_xiaoqu_token"));
        assertNotNull(Global.USERINFOMAP);
        assertNull(shadowOf(me).getNextStartedActivity());
        assertFalse(me.isFinishing());

        me.findViewById(R.id.tv_mime_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming clears the login asynchronously, so the test waits for the screen to finish
        // before reading storage.
        assertTrue(Host.waitFor(5, me::isFinishing));
        // Token, login info and in-memory user map are all gone after a confirmed logout.
        assertNull(Global.readSerializeData(app, "com_dalnoren_xiaoqu_token"));
        assertNull(Global.readSerializeData(app, "com_dalnoren_xiaoqu_logininfo"));
        assertNull(Global.USERINFOMAP);
        // The only screen started is the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        // The main screen underneath finishes too and the app's list of open activities ends
        // empty.
        assertTrue(me.isFinishing() && main.isFinishing());
        assertTrue(BaseActivity.CONTEXTLIST.isEmpty());
    }

    @Test
    public void inviteShowsCardSavesQrAndShares() throws Exception {
        Map<String, String> login = Host.login("13800001203");
        MainActivity main = main("0");
        MiMeActivity me = Host.start(tap(main, R.id.image_redpacket_topbar_avatar));
        // Started as a real activity so its views load and its buttons work.
        ShareActivity share = Host.start(tap(me, R.id.tv_mime_invite));
        assertEquals(login.get("nickname"), ((TextView) share.findViewById(R.id.tv_share_name)).getText().toString());
        ImageView qrView = share.findViewById(R.id.image_share_qrcode);
        // Both the QR code and the avatar must arrive and be fitted to their views before anything
        // else is checked.
        assertTrue(Host.waitFor(10, () -> fitted(qrView) && fitted(share.findViewById(R.id.image_share_avatar))));

        // long press on the QR code: "保存" downloads it to the app's picture folder
        qrView.performLongClick();
        // Item 0 of the long-press list is the save entry.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // This toast is shown only after the download has been written.
        assertTrue(Host.waitFor(10, () -> "已保存到手机SD卡".equals(ShadowToast.getTextOfLatestToast())));
        // The saved file must match, byte for byte, what the server serves at the user's QR image
        // url.
        byte[] qrBytes;
        try (InputStream in = new URL(login.get("qrimage")).openStream()) {
            qrBytes = readAll(in);
        }
        // The file goes to the app's picture folder under the fixed name QRCode.jpg.
        assertArrayEquals(qrBytes, Files.readAllBytes(new File(Global.getPath(share), "QRCode.jpg").toPath()));

        // share the card to QQ: the QQ stand-in answers complete, the app broadcasts share_success
        int[] successes = {0};
        // A one-element int array lets the anonymous receiver count broadcasts; it listens on the
        // local broadcast manager for share_success.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                successes[0]++;
            }
        }, new IntentFilter("share_success"));
        View card = share.findViewById(R.id.relative_share_main);
        // openShare also asserts that the popup is a showing SharePopupWindow.
        PopupWindow popup = openShare(share);
        popup.getContentView().findViewById(R.id.share_iv_qq).performClick();
        // Choosing a channel closes the popup at once.
        assertFalse(popup.isShowing());
        // Exactly one success broadcast must follow the QQ share.
        assertTrue(Host.waitFor(10, () -> successes[0] == 1));
        // The image sent is a snapshot of the card, written to the thumbnail folder.
        Bitmap sent = BitmapFactory.decodeFile(Global.getPath(share) + "/com_dalnoren_xiaoqu_thumbnail/sharepic.png");
        // Its pixel size must equal the card view's laid-out size, so it is the card itself and
        // not some other picture.
        assertEquals(card.getWidth() + "x" + card.getHeight(), sent.getWidth() + "x" + sent.getHeight());

        // WeChat and Moments go to the served SDK (no WeChat app): the channel is kept for the page's callback
        openShare(share).getContentView().findViewById(R.id.share_iv_weixin).performClick();
        // The popup records 2 after the WeChat icon; the later page callback reads this static
        // field.
        assertEquals(2, SharePopupWindow.shareType);
        popup = openShare(share);
        popup.getContentView().findViewById(R.id.share_iv_pengyouquan).performClick();
        // Moments records 3, and the popup closes here as it does for QQ.
        assertEquals(3, SharePopupWindow.shareType);
        assertFalse(popup.isShowing());

        // The invite button opens the recommended-users page.
        assertWeb(tap(share, R.id.tv_share_invite), "recom_users");
    }

    /**
     * Taps the share button and returns the newest popup the application shadow has seen.
     */
    private PopupWindow openShare(ShareActivity share) {
        share.findViewById(R.id.tv_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof SharePopupWindow && popup.isShowing());
        return popup;
    }

    /**
     * Reads the stream to its end into memory.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Sends a packet of that many yuan as this user: the server books one points row of that many. */
    private static void send(Map<String, String> login, int yuan) throws Exception {
        // A packet of `yuan` with count 1 at fixed coordinates; the server books one points row of
        // the same amount for the sender.
        Host.post("api/baina/send", token(login) + "&title=t&amount=" + yuan + "&count=1&lat=39.9&lng=116.4");
    }

    /**
     * The screen's custom list wraps the real RecyclerView, reached through getCurrRecyclerView.
     */
    private static RecyclerView rows(JiFenActivity jifen) {
        return ((MyRecyclerView) jifen.findViewById(R.id.recycler_jifen_data)).getCurrRecyclerView();
    }

    /**
     * findViewHolderForAdapterPosition is null for rows not laid out, so callers first wait for
     * the position to have a holder.
     */
    private static TextView cell(RecyclerView rows, int position, int id) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void pointsShowFiguresListAndClaimARow() throws Exception {
        Map<String, String> login = Host.login("13800001204");
        // One stock claim gives 10 points and one 3-yuan packet adds an unclaimed row, so the
        // screen opens with 10 points and two rows.
        Host.post("api/task/get_jifen_stock", token(login) + "&id=" + login.get("id") + "-1");
        send(login, 3);
        MainActivity main = main("10");
        JiFenActivity jifen = Host.start(tap(main, R.id.image_map_fenhong));
        // The header shows the total with its unit suffix.
        assertEquals("10金钻", ((TextView) jifen.findViewById(R.id.tv_jifen)).getText().toString());
        // Three figures joined with "|" and checked in one assertion.
        assertEquals("0|0|10", ((TextView) jifen.findViewById(R.id.tv_jifen_data_1)).getText() + "|"
                + ((TextView) jifen.findViewById(R.id.tv_jifen_data_2)).getText() + "|"
                + ((TextView) jifen.findViewById(R.id.tv_jifen_data_3)).getText());

        RecyclerView rows = rows(jifen);
        // Both rows must exist and row 1 must be laid out before cells are read.
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null));
        // Row 0 is the newest row, the one booked by the 3-yuan packet.
        assertTrue(cell(rows, 0, R.id.tv_jifen_data_item_record).getText().toString().endsWith("分红3"));
        // Row 1 is the stock row already claimed through the API.
        assertEquals("已领取", cell(rows, 1, R.id.tv_jifen_data_item_fetch).getText().toString());
        TextView claim = cell(rows, 0, R.id.tv_jifen_data_item_fetch);
        assertEquals("领取", claim.getText().toString());
        // Claiming row 0 flips its label once the server answers.
        claim.performClick();
        assertTrue(Host.waitFor(10, () -> "已领取".equals(cell(rows, 0, R.id.tv_jifen_data_item_fetch).getText().toString())));
        // Server total after the claim: 10 + 3 = 13.
        assertEquals("13", Host.server.state().user("13800001204").get("jifen"));

        // Both links open web pages from the H5 table.
        assertWeb(tap(jifen, R.id.tv_get_jifen), "jifen_stock_detail");
        assertWeb(tap(jifen, R.id.tv_jifen), "my_jifen_record");
    }

    @Test
    public void claimAnsweredAfterARefreshMarksTheClaimedRowOnly() throws Exception {
        Map<String, String> login = Host.login("13800001206");
        Host.post("api/task/get_jifen_stock", token(login) + "&id=" + login.get("id") + "-1");
        send(login, 3);
        // The main screen itself is not needed once the points screen is open.
        JiFenActivity jifen = Host.start(tap(main("10"), R.id.image_map_fenhong));
        RecyclerView rows = rows(jifen);
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null));
        // Booked only on the server; the screen still shows the two older rows, with the 3-yuan
        // row at position 0.
        send(login, 5);   // a new row tops the server's list
        // Claims the row shown at position 0, the 3-yuan row.
        cell(rows, 0, R.id.tv_jifen_data_item_fetch).performClick();
        // Polls the server with plain sleeps, up to about 5 seconds, until 10 + 3 = 13 is booked.
        for (int i = 0; i < 500 && !"13".equals(Host.server.state().user("13800001206").get("jifen")); i++) Thread.sleep(10);
        // SwipeRefreshLayout keeps its listener in a private field, read here by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");   // a pull before the claim's reply is handled
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(jifen.findViewById(R.id.swiperefresh_my))).onRefresh();
        // After the refresh the list holds three rows, with the new 5-yuan row on top.
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(1) != null));
        // Lets the late claim reply be handled on the refreshed list.
        Host.idleFor(1);
        assertTrue(cell(rows, 0, R.id.tv_jifen_data_item_record).getText().toString().endsWith("分红5"));
        // The reply must not mark position 0, which now holds the new 5-yuan row.
        assertEquals("领取", cell(rows, 0, R.id.tv_jifen_data_item_fetch).getText().toString());
        // The claimed 3-yuan row has moved to position 1, and that is the row marked claimed.
        assertEquals("已领取", cell(rows, 1, R.id.tv_jifen_data_item_fetch).getText().toString());
    }

    @Test
    public void pointsLoadMoreAsksTheServersNextPageUntilEmptyAndRefreshStartsOver() throws Exception {
        Map<String, String> login = Host.login("13800001205");
        // Ten packets of one yuan each book ten points rows.
        for (int i = 1; i <= 10; i++) send(login, 1);
        MainActivity main = main("0");
        JiFenActivity jifen = Host.start(tap(main, R.id.image_map_fenhong));
        RecyclerView rows = rows(jifen);
        SwipeRefreshLayout swipe = jifen.findViewById(R.id.swiperefresh_my);
        // The first page fills ten rows, and the pull refresh is enabled again once it has loaded.
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 10 && swipe.isEnabled()));

        // Scrolling past the end asks for the next page, which brings the list to 11 rows.
        rows.scrollBy(0, 10000);
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 11));
        rows.scrollBy(0, 10000);
        // Pull refresh is disabled while a page load is running.
        assertFalse(swipe.isEnabled());
        // page 3 is empty: the load ends (pull refresh back on) and the list stays as it was
        assertTrue(Host.waitFor(10, () -> swipe.isEnabled() && rows.findViewHolderForAdapterPosition(10) != null));
        // An empty page adds nothing.
        assertEquals(11, rows.getAdapter().getItemCount());
        // The last row, at position 10, keeps its record text after the empty load.
        assertTrue(cell(rows, 10, R.id.tv_jifen_data_item_record).getText().toString().endsWith("分红10"));

        // a pull ends in the layout's refresh listener (Robolectric does not run the spinner animation that calls it)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Same reflective access to the private refresh listener as in the previous test.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh drops the extra pages and reloads only the first ten rows.
        assertTrue(Host.waitFor(10, () -> rows.getAdapter().getItemCount() == 10));
    }
}
