/*
 * Robolectric tests for the packet detail screen and the send-packet screen, run against the local
 * server started through Host before each test. setUp fixes the location in static Global fields.
 * sendAs creates packets as another user through the API, and open() starts the detail screen with
 * an action extra: 0 claims the packet, 1 only previews it. The send tests use pick() to answer
 * the image picker, tiles() to read the picture grid and payWithAlipay() to reach the payment
 * choice. The Alipay result is held in a static PayTask field that one test changes by reflection
 * and restores afterwards.
 */
package com.dalnoren.xiaoqu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalnoren.xiaoqu.activity.RedpacketInfoActivity;
import com.dalnoren.xiaoqu.activity.SendRedpacketActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.view.DialPadView;
import com.dalnoren.xiaoqu.view.SendRedpacketView;
import com.dalnoren.xiaoqu.view.SharePopupWindow;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Packet detail and sending a packet, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PacketTest {
    /**
     * Application reused to build intents and to read popups and the content resolver through
     * shadows.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started before every test so each one finds it running.
        Host.startServer();
        Global.getScreenWH(app);
        // Location used by the screens; sendAs posts packets at these same coordinates.
        Global.LATLNG = new LatLng(39.9, 116.4);
        Global.locationAddress = "北京市东城区";
        Global.locationCityAdcode = "110101";
    }

    /**
     * Token of the last user sendAs logged in, reused to add comments as the packet's sender.
     */
    private String senderToken;

    /** Another user sends a packet through the API; returns its id. */
    private String sendAs(String phone, String typeid, String title) throws Exception {
        // Logs in as the sender; tests then log in their own user before opening any screen.
        senderToken = Host.login(phone).get("token");
        // Each packet is 1.00 split into 5 shares, with an address made of the title plus a
        // suffix.
        Host.post("api/baina/send", "token=" + senderToken + "&title=" + title + "&address=" + title
                + "街&amount=1.00&count=5&lat=39.9&lng=116.4&typeid=" + typeid);
        List<String> ids = Host.server.state().packetIds();
        // The newest packet is the last id in the server's list.
        return ids.get(ids.size() - 1);
    }

    /**
     * Action 0 claims the packet when the screen opens (its claimers then hold this user); action
     * 1 only shows it.
     */
    private static RedpacketInfoActivity open(String id, int action) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedpacketInfoActivity.class);
        intent.putExtra("redpacket_id", id);
        intent.putExtra("action", action);
        RedpacketInfoActivity a = Host.start(intent);
        // The wait's result is not asserted, so a packet whose name never loads still returns
        // after the timeout.
        Host.waitFor(10, () -> a.findViewById(R.id.tv_redpacket_info_name) != null
                && ((TextView) a.findViewById(R.id.tv_redpacket_info_name)).length() > 0);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Scrolls the comment list to its end, as a user does to read it, and looks for the text. */
    private static boolean listShows(Activity a, String text) {
        ((RecyclerView) a.findViewById(R.id.recyclerview_my)).scrollBy(0, 100000);
        // Host.texts gathers the activity's visible texts, so the list must be scrolled before new
        // rows can show.
        return Host.texts(a).contains(text);
    }

    /**
     * Moves the main looper's clock forward, running posts delayed up to that many seconds, such
     * as the back-button countdown.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claimShowsPacketAndCountdownUnlocksBack() throws Exception {
        // Packet of type 1 sent by one user and claimed by another.
        String id = sendAs("13700090001", "1", "开业大吉");
        Map<String, String> me = Host.login("13700090002");
        RedpacketInfoActivity a = open(id, 0);

        // The name is the sender's nickname followed by a fixed suffix.
        assertEquals(Host.server.state().user("13700090001").get("nickname") + "的广告", text(a, R.id.tv_redpacket_info_name));
        // Opening with action 0 booked this user, and only this user, as a claimer.
        assertEquals(me.get("id"), Host.server.state().packet(id).get("claimers"));
        String claimed = Host.server.state().user("13700090002").get("total_amount");
        // The amount shown is the total the server booked for the claimer.
        assertEquals(claimed, text(a, R.id.tv_redpacket_info_price));
        assertEquals("+1钻石", text(a, R.id.tv_redpacket_info_rate));
        assertEquals("1", text(a, R.id.tv_redpacket_info_get_count));
        // One avatar per claimer, so one after a single claim.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.linear_redpacket_info_get_avatar)).getChildCount());

        // During the countdown the first child of the top bar's left part is a text view rather
        // than the back arrow.
        ViewGroup left = (ViewGroup) ((ViewGroup) a.findViewById(R.id.topbar_redpacket_info)).getChildAt(0);
        assertTrue(left.getChildAt(0) instanceof TextView);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is refused with a toast while the countdown runs.
        assertTrue(toastIs("请观看片刻！"));
        assertFalse(a.isFinishing());

        // After 7 seconds the countdown is over and the arrow replaces the text.
        advance(7);
        View arrow = left.getChildAt(0);
        assertTrue(arrow instanceof ImageView);
        arrow.performClick();
        // Only now does tapping back close the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void previewCommentsLikesFollowsSharesAndOpensWallet() throws Exception {
        String id = sendAs("13700090011", "1", "新店开张");
        Map<String, String> me = Host.login("13700090012");
        // The H5 table is loaded straight from the API so the wallet url can be compared with it.
        Global.H5Map = (Map<String, String>) Host.post("api/index/getH5url", "").get("response");
        RedpacketInfoActivity a = open(id, 1);
        // Action 1 shows the packet without claiming it.
        assertEquals("", Host.server.state().packet(id).get("claimers"));
        assertEquals("新店开张", text(a, R.id.tv_redpacket_info_bd_desc));

        EditText box = a.findViewById(R.id.edit_redpacket_info_comment);
        box.requestFocus();
        // The screen reads the focused view when Enter arrives, so the shadow must report the box
        // as focused.
        shadowOf(a).setCurrentFocus(box); // the host reports the focused view, as a device does
        box.setText("好地方");
        // Enter sends the comment; success empties the box and the comment appears at the list's
        // end.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(Host.waitFor(10, () -> box.length() == 0 && listShows(a, "好地方")));
        // The server's first comment on page 1 is the one just sent.
        List<Map<String, String>> comments = (List<Map<String, String>>) Host.post("api/comments/getlist",
                "token=" + me.get("token") + "&id=" + id + "&page=1").get("response");
        assertEquals("好地方", comments.get(0).get("content"));

        a.findViewById(R.id.tv_redpacket_info_city_zans).performClick();
        // Each counter reads "1" after one tap.
        assertTrue(Host.waitFor(10, () -> "1".equals(text(a, R.id.tv_redpacket_info_city_zans))));
        a.findViewById(R.id.tv_redpacket_info_city_cai).performClick();
        assertTrue(Host.waitFor(10, () -> "1".equals(text(a, R.id.tv_redpacket_info_city_cai))));
        TextView adLike = a.findViewById(R.id.tv_redpacket_info_rp_zan);
        adLike.performClick();
        // A liked ad shows a different right-hand compound drawable (index 2 is the right one).
        assertTrue(Host.waitFor(10, () -> shadowOf(adLike.getCompoundDrawables()[2]).getCreatedFromResId() == R.mipmap.pic_zans_icon_b));
        // The server's detail records the like as iszan "1".
        assertEquals("1", ((Map<String, Object>) Host.post("api/baina/get_hongbao_detail",
                "token=" + me.get("token") + "&id=" + id).get("response")).get("iszan"));

        View follow = a.findViewById(R.id.image_redpacket_info_city_attention);
        follow.performClick();
        // The follow icon is selected once the server accepts the follow.
        assertTrue(Host.waitFor(10, follow::isSelected));
        // The server records this user following the packet's sender.
        assertTrue(Host.server.state().follows(me.get("id"), Host.server.state().packet(id).get("sender")));

        a.findViewById(R.id.tv_redpacket_info_city_share).performClick();
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        assertTrue(share instanceof SharePopupWindow && share.isShowing());
        // Dismissed so no later popup check finds this one still showing.
        share.dismiss();

        a.findViewById(R.id.tv_redpacket_info_packet).performClick();
        Intent wallet = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet opens as a web page whose url comes from the H5 table.
        assertEquals(Global.H5Map.get("mywallet"), wallet.getStringExtra("url"));
    }

    @Test
    public void adPacketShowsAdChangesItAndOpensItsLink() throws Exception {
        // Two type-3 packets from one sender give the change button a second ad to switch to.
        String id = sendAs("13700090021", "3", "广告甲");
        sendAs("13700090021", "3", "广告乙");
        Host.login("13700090022");
        RedpacketInfoActivity a = open(id, 1);
        ImageView ad = a.findViewById(R.id.image_redpacket_detail_guanggao);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // An ad packet shows a single ad picture instead of the banner.
        assertEquals(View.GONE, a.findViewById(R.id.banner_redpacket_info_bd).getVisibility());
        assertTrue(Host.waitFor(10, () -> text(a, R.id.tv_redpacket_info_bd_title).length() > 0));
        String first = text(a, R.id.tv_redpacket_info_bd_title);

        a.findViewById(R.id.image_redpacket_detail_change_guanggao).performClick();
        // Changing the ad changes the title shown.
        assertTrue(Host.waitFor(10, () -> !first.equals(text(a, R.id.tv_redpacket_info_bd_title))));

        ad.performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        // Tapping the ad opens its link in an outside viewer, not in WebActivity.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        String adId = link.getData().getQueryParameter("id");
        assertEquals(Host.server.baseUrl() + "h5/ad?id=" + adId, link.getDataString());
        // The link's id is the packet whose title is now shown.
        assertEquals(Host.server.state().packet(adId).get("title"), text(a, R.id.tv_redpacket_info_bd_title));
    }

    @Test
    public void packetWhoseFetchFailedIgnoresLikesFollowCommentAndScroll() throws Exception {
        Host.login("13700090041");
        RedpacketInfoActivity a = Host.start(new Intent(app, RedpacketInfoActivity.class)
                .putExtra("redpacket_id", "999999").putExtra("action", 1));   // no such packet: the server refuses
        // Gives the refused fetch time to be handled before any tap.
        Host.idleFor(1);
        // Each tap must be ignored rather than crash the screen, since no packet data was loaded.
        for (int id : new int[]{R.id.tv_redpacket_info_rp_zan, R.id.tv_redpacket_info_city_zans,
                R.id.tv_redpacket_info_city_cai, R.id.image_redpacket_info_city_attention}) {
            a.findViewById(id).performClick();
        }
        EditText box = a.findViewById(R.id.edit_redpacket_info_comment);
        box.requestFocus();
        shadowOf(a).setCurrentFocus(box);
        box.setText("好地方");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ((RecyclerView) a.findViewById(R.id.recyclerview_my)).scrollBy(0, 100000);
        Host.idleFor(1);
        // The comment was neither sent nor cleared.
        assertEquals("好地方", box.getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void emptyCommentPageAsksForTheSamePageAgain() throws Exception {
        String id = sendAs("13700090031", "1", "评论多");
        // Ten comments are posted as the sender, filling exactly one page.
        for (int i = 0; i < 10; i++) Host.post("api/comments/addMsg", "token=" + senderToken + "&id=" + id + "&content=c" + i);
        Host.login("13700090032");
        RedpacketInfoActivity a = open(id, 1);
        // c0 sits on the first page.
        assertTrue(Host.waitFor(10, () -> listShows(a, "c0")));

        // With ten comments, page 2 comes back empty.
        loadMore(a); // page 2 is empty
        // An empty page must not add or repeat rows.
        assertEquals(1, count(a, "c0"));
        Host.post("api/comments/addMsg", "token=" + senderToken + "&id=" + id + "&content=c10");
        // With eleven comments and ten per page, the oldest (c0) moves to page 2; the screen asks
        // for page 2 again instead of page 3.
        loadMore(a); // page 2 again: now it holds c0, the oldest
        // c0 now appears twice: the copy from page 1 and the one from page 2.
        assertEquals(2, count(a, "c0"));
        ((RecyclerView) a.findViewById(R.id.recyclerview_my)).scrollBy(0, -100000);   // up to the header
        // The header counts the comments the list holds, 11, not the ten a page carries.
        assertEquals("11", text(a, R.id.tv_redpacket_info_comment_num));   // the list's count, not the page's
    }

    @Test
    public void sendUploadsPictureSetsPasswordAndPays() throws Exception {
        Map<String, String> me = Host.login("13700090041");
        SendRedpacketActivity s = Host.start(new Intent(app, SendRedpacketActivity.class));
        RecyclerView grid = s.findViewById(R.id.recycler_send_redpacket_pic);
        // Picks one image, which uploads and adds a second tile.
        pick(s, grid, 1);
        assertTrue(Host.waitFor(10, () -> tiles(grid).length == 2));
        String picture = tiles(grid)[1];
        // The plus tile stays first and the picture follows it.
        assertEquals(SendRedpacketView.defaultImage, tiles(grid)[0]);

        ((CheckBox) s.findViewById(R.id.check_send_redpacket_addpwd)).performClick();
        // Checking the box opens a popup whose content is the dial pad.
        PopupWindow pwd = shadowOf(app).getLatestPopupWindow();
        assertTrue(pwd.getContentView() instanceof DialPadView && pwd.isShowing());
        // Four digits complete the password and close the pad.
        for (String key : new String[]{"1", "9", "0", "7"}) clickText(pwd.getContentView(), key);
        assertFalse(pwd.isShowing());

        ((EditText) s.findViewById(R.id.edit_send_redpacket_content)).setText("周末聚会");
        ((EditText) s.findViewById(R.id.edit_send_redpacket_price)).setText("2.50");
        ((EditText) s.findViewById(R.id.edit_send_redpacket_num)).setText("5");
        // Counted before paying so the new packet is found at index `before`.
        int before = Host.server.state().packetIds().size();
        payWithAlipay(s);
        assertTrue(Host.waitFor(10, () -> Host.server.state().packetIds().size() == before + 1));
        // The new packet's id comes right after those counted before paying.
        String id = Host.server.state().packetIds().get(before);
        Map<String, String> packet = Host.server.state().packet(id);
        assertEquals(me.get("id"), packet.get("sender"));
        assertEquals("周末聚会", packet.get("title"));
        assertEquals("2.50", packet.get("amount"));
        assertEquals("5", packet.get("count"));
        // The password typed on the dial pad is stored with the packet.
        assertEquals("1907", packet.get("password"));
        Map<String, Object> detail = (Map<String, Object>) Host.post("api/baina/get_hongbao_detail",
                "token=" + me.get("token") + "&id=" + id).get("response");
        // The tile url is a path on the server, and the packet's only image is that path under the
        // base url.
        assertEquals(java.util.Collections.singletonList(Host.server.baseUrl() + picture), detail.get("images"));
        // The uploaded bytes are those registered for the first picked image in pick().
        assertEquals("picture 0", new Scanner(new URL(Host.server.baseUrl() + picture).openStream(), "UTF-8").nextLine());

        // Alipay answers unpaid: the screen stays open
        assertTrue(Host.waitFor(10, () -> ShadowLog.getLogsForTag("支付宝支付").size() == 1));
        // The one Alipay log line carries the unpaid status.
        assertEquals("resultStatus=6001", ShadowLog.getLogsForTag("支付宝支付").get(0).msg);
        assertFalse(s.isFinishing());

        Field status = PayTask.class.getDeclaredField("resultStatus");
        status.setAccessible(true);
        // resultStatus is a static field of PayTask, set by reflection to the paid status.
        status.set(null, "9000");
        try {
            payWithAlipay(s);
            // A paid result closes the screen.
            assertTrue(Host.waitFor(10, s::isFinishing));
        } finally {
            // Restored in finally so later tests still get the unpaid answer from this shared
            // static field.
            status.set(null, "6001");
        }
    }

    @Test
    public void sendChecksEachFieldBeforeAskingForPayment() throws Exception {
        Host.login("13700090051");
        SendRedpacketActivity s = Host.start(new Intent(app, SendRedpacketActivity.class));
        EditText title = s.findViewById(R.id.edit_send_redpacket_content);
        EditText price = s.findViewById(R.id.edit_send_redpacket_price);
        EditText num = s.findViewById(R.id.edit_send_redpacket_num);
        View send = s.findViewById(R.id.tv_send_redpacket);
        // Each row sets one field, taps send and expects the named toast; price "0" and count "0"
        // are rejected with the same toasts as empty fields.
        Object[][] steps = {{title, "", "请输入红包描述"}, {title, "聚会", "请输入红包总金额"}, {price, "0", "请输入红包总金额"},
                {price, "3", "请输入红包个数"}, {num, "0", "请输入红包个数"}};
        for (Object[] step : steps) {
            ((EditText) step[0]).setText((String) step[1]);
            send.performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            // No payment dialog may open while a field is invalid.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        }
        num.setText("3");
        send.performClick();
        // With all fields valid the payment choice dialog opens.
        assertEquals("选择支付方式", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void ninePicturesRemoveThePlusTileAndADeleteBringsItBack() throws Exception {
        Host.login("13700090061");
        SendRedpacketActivity s = Host.start(new Intent(app, SendRedpacketActivity.class));
        RecyclerView grid = s.findViewById(R.id.recycler_send_redpacket_pic);
        // Nine pictures is the most the grid takes.
        pick(s, grid, 9);
        // At nine the plus tile is removed, leaving nine picture tiles.
        assertTrue(Host.waitFor(10, () -> tiles(grid).length == 9
                && !java.util.Arrays.asList(tiles(grid)).contains(SendRedpacketView.defaultImage)));

        // Deletes the last picture through its delete button.
        grid.getChildAt(8).findViewById(R.id.image_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete asks for confirmation with the app's delete_tip string.
        assertEquals(app.getString(R.string.delete_tip), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the grid again holds nine tiles: the plus tile first and eight
        // pictures.
        assertTrue(Host.waitFor(10, () -> tiles(grid).length == 9 && tiles(grid)[0].equals(SendRedpacketView.defaultImage)));
    }

    /** Taps "+" and answers the picker the app started with n picked images. */
    private void pick(Activity s, RecyclerView grid, int n) throws Exception {
        // Tile 0 is the plus tile, which starts the picker.
        grid.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Intent data = new Intent();
        ClipData clip = null;
        for (int i = 0; i < n; i++) {
            // nanoTime keeps each uri unique within a run.
            Uri uri = Uri.parse("content://com.example.gallery/images/" + System.nanoTime());
            // Each uri serves the text "picture i", which the upload sends to the server.
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(("picture " + i).getBytes()));
            // ClipData is built from the first uri and later ones are added as items, giving the
            // multi-pick result.
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        data.setClipData(clip);
        // Delivers the result as if the picker had returned RESULT_OK.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    /** The urls of the grid's tiles, in order. */
    private static String[] tiles(RecyclerView grid) {
        // Only children that are laid out are counted.
        String[] urls = new String[grid.getChildCount()];
        for (int i = 0; i < urls.length; i++) {
            // Each tile's tag carries its adapter entry, whose url is read.
            urls[i] = ((UploadAttachmentUtils.ImageAdapterMode) grid.getChildAt(i).getTag()).url;
        }
        return urls;
    }

    private static void payWithAlipay(Activity s) {
        // Reset so the dialog read below is the one this tap opens.
        ShadowAlertDialog.reset();
        s.findViewById(R.id.tv_send_redpacket).performClick();
        // Item 0 of the payment choice is Alipay.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static void clickText(View root, String text) {
        // Clicks every text view in the tree whose text matches, not just the first.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** Scrolls the list back a little and down to its end, and waits for the page it asks for. */
    private static void loadMore(Activity a) throws Exception {
        // Counts the "response" log lines so far; a new one marks the page answer.
        int answered = ShadowLog.getLogsForTag("response").size();
        RecyclerView list = a.findViewById(R.id.recyclerview_my);
        // Scrolling up a little first makes the scroll to the end register again, so the list asks
        // for another page.
        list.scrollBy(0, -200);
        list.scrollBy(0, 100000);
        assertTrue(Host.waitFor(10, () -> ShadowLog.getLogsForTag("response").size() > answered));
        // A second scroll lays out any rows the page added.
        list.scrollBy(0, 100000);
    }

    private static int count(Activity a, String text) {
        int n = 0;
        // Counts exact matches among the activity's texts, so repeated rows are seen.
        for (String t : Host.texts(a)) if (t.equals(text)) n++;
        return n;
    }
}
