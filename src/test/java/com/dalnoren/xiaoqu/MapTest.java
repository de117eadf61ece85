/*
 * Drives the app's main screen, map tab, packet-opening dialogs and place picker under Robolectric
 * against a server reached through Host, with Geocoder swapped for an in-memory list of addresses.
 * Each test first seeds server state through posts (logins, sent packets, claims) and plants a GPS
 * fix and places. It then starts an activity and waits on Host.waitFor until the UI or the server
 * state shows the expected outcome. The @Before method resets the static state these tests share:
 * the server's notice and version, Global.LATLNG, Global.H5Map and Places.PLACES. Helpers find
 * packet markers by the map in their tag, search dialog view trees for text and read titles from
 * RecyclerView rows.
 */
package com.dalnoren.xiaoqu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoren.xiaoqu.activity.JiFenActivity;
import com.dalnoren.xiaoqu.activity.MainActivity;
import com.dalnoren.xiaoqu.activity.MiMeActivity;
import com.dalnoren.xiaoqu.activity.RedpacketInfoActivity;
import com.dalnoren.xiaoqu.activity.SearchPositionActivity;
import com.dalnoren.xiaoqu.activity.SendRedpacketActivity;
import com.dalnoren.xiaoqu.activity.TabViewWebActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.fragment.RedpacketFragment;
import com.dalnoren.xiaoqu.fragment.WalletFragment;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen, map tab, opening a packet, picking a place; the host supplies fix and places. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.Places.class)
public class MapTest {

    /** The host's places: reverse lookups answer the nearest first, name lookups those whose name holds it. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Shared by every test and cleared in host(). The copy-on-write list lets the shadow
         * methods iterate it without ConcurrentModificationException even if a test adds a place
         * meanwhile.
         */
        static final List<Address> PLACES = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * Reporting a geocoder as present lets app code that checks Geocoder.isPresent() go on to
         * call the lookups below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Sorts a copy by planar distance in degrees and returns at most max entries. With the
            // picker test's fix at (30.80, 120.10), the distances are 0, 0.002, 0.1 and about
            // 0.10004, so max 2 yields the fix's own place, then the mall. Max 0 gives an empty
            // list, and a max above the list size gives all places.
            List<Address> sorted = new ArrayList<>(PLACES);
            sorted.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
            // The sublist is copied into a new list so the result does not stay a view over the
            // sorted copy.
            return new ArrayList<>(sorted.subList(0, Math.min(max, sorted.size())));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // Plain substring match on the feature name, in insertion order, keeping at most max
            // hits. In the picker test, the query matches both lake entries and neither street
            // place. Every address here comes from place(), which always sets a feature name.
            for (Address a : PLACES) if (a.getFeatureName().contains(name) && found.size() < max) found.add(a);
            return found;
        }

        /**
         * Euclidean distance in raw degrees, not metres. This is enough to order places that sit
         * only thousandths of a degree apart.
         */
        private static double dist(Address a, double lat, double lng) {
            return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
        }
    }

    /**
     * The Robolectric application; permissions, system services and resources in these tests all
     * come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        Host.startServer();
        // Clearing the notice and latest version means the notice and update dialogs appear only
        // in tests that set them.
        Host.server.setNotice(null);
        Host.server.setLatestVersion(null, null);
        Global.getScreenWH(app);   // as the start screen does
        // Both globals are cleared so waits on the fix or on the URL table can only be met by this
        // test's own loading.
        Global.LATLNG = null;
        Global.H5Map = null;
        Places.PLACES.clear();
        // Location and storage permissions are granted up front, so the activities' permission
        // checks pass without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- main screen ----

    @Test
    public void mainScreenLoadsUrlTableSwitchesTabsAndExitsOnSecondBack() throws Exception {
        Host.login("13900060001");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        // The wallet tab builds its page from the URL table, so the test waits until the table
        // holds a "mywallet" entry.
        assertTrue(Host.waitFor(10, () -> Global.H5Map != null && Global.H5Map.containsKey("mywallet")));
        Fragment map = fragment(main, RedpacketFragment.class);
        assertTrue(map.isVisible());
        // The wallet fragment does not exist until its tab is first chosen.
        assertNull(fragment(main, WalletFragment.class));

        main.findViewById(R.id.view_nav_wallet).performClick();
        // The always-false condition turns this call into a one-second pause so the tab switch can
        // take effect.
        Host.waitFor(1, () -> false);
        Fragment wallet = fragment(main, WalletFragment.class);
        assertTrue(wallet.isVisible());
        // The wallet fragment's root holds a MyWebView as its first child. startsWith allows extra
        // parameters after the table's URL.
        assertTrue(((com.dalnoren.xiaoqu.view.MyWebView) ((ViewGroup) wallet.getView()).getChildAt(0)).getCurrentUrl()
                .startsWith(Global.H5Map.get("mywallet")));
        assertTrue(map.isHidden());
        main.findViewById(R.id.view_nav_redpacket).performClick();
        Host.waitFor(1, () -> false);
        assertTrue(map.isVisible());
        assertTrue(wallet.isHidden());

        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));   // left to the system
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the exit tip and leaves the activity running.
        assertEquals(main.getString(R.string.exit_app_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second back press right after the first finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateDialogOnlyForNewerVersionAndDownloadsIt() throws Exception {
        Host.login("13900060002");
        // An advertised version equal to the installed one must not raise the update prompt.
        Host.server.setLatestVersion(Global.getAppVersion(app), Host.server.baseUrl() + "same.apk");
        Host.start(new Intent(app, MainActivity.class));
        Host.waitFor(4, () -> false);
        assertNull(dialogWith("发现新版本，点击下载"));

        // A version string of 9.0 counts as newer. Starting MainActivity again makes it check once
        // more.
        Host.server.setLatestVersion("9.0", Host.server.baseUrl() + "xiaoqu-9.0.apk");
        Host.start(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(10, () -> dialogWith("发现新版本，点击下载") != null));
        ((AlertDialog) dialogWith("发现新版本，点击下载")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(1, () -> false);
        // Confirming the prompt should queue a download; the first queued entry must carry the
        // advertised APK URL.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(Host.server.baseUrl() + "xiaoqu-9.0.apk", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    // ---- map tab ----

    @Test
    public void mapTabCentresOnFixShowsBalanceNearbyPacketsAndOpensItsScreens() throws Exception {
        double lat = 30.20, lng = 120.10;
        String sender = Host.login("13900070001").get("token");
        // Two packets sit near the fix, one of them with a password. A third is claimed below so
        // it should leave the map.
        String normal = send(sender, lat + 0.001, lng, null);
        String locked = send(sender, lat, lng + 0.001, "1234");
        String taken = send(sender, lat + 0.002, lng, null);
        // the area's lord sent the largest total there; a bigger packet elsewhere does not count
        Map<String, String> lord = Host.login("13900070003");
        // The address is left open at the end so each post appends its own street. The lord sends
        // 1.50 twice, 3.00 in area 330106. The sender sends 2.50 there and 9.00 in area 330100, so
        // the lord leads 330106.
        String there = "&title=t&count=1&lat=" + lat + "&lng=" + lng + "&area_code=330106&address=";
        Host.post("api/baina/send", "token=" + lord.get("token") + "&amount=1.50" + there + "文三路2号");
        Host.post("api/baina/send", "token=" + lord.get("token") + "&amount=1.50" + there + "文三路2号");
        Host.post("api/baina/send", "token=" + sender + "&amount=2.50" + there + "西溪路1号");
        Host.post("api/baina/send", "token=" + sender + "&amount=9.00" + there.replace("330106", "330100") + "西溪路1号");
        String me = Host.login("13900070002").get("token");
        // Claiming the third packet hides it from this user's map and makes the balance non-zero,
        // which the later check against ￥0.00 relies on.
        Host.post("api/baina/take", "token=" + me + "&id=" + taken);
        String balance = Host.server.state().user("13900070002").get("total_amount");
        locate(lat, lng, "西溪路1号");
        // locate() added the fix's place to an emptied list, so it is entry 0. Its postal code
        // moves from the default 330100 to 330106, the area whose lord the city banner should
        // show.
        Places.PLACES.get(0).setPostalCode("330106");

        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(10, () -> marker(main, locked) != null && marker(main, normal) != null));
        assertEquals(lat, Global.LATLNG.latitude, 1e-9);
        assertEquals(lng, Global.LATLNG.longitude, 1e-9);
        assertEquals("西溪路1号", Global.locationAddress);
        // A packet this user already claimed gets no marker.
        assertNull(marker(main, taken));
        assertTrue(icon(marker(main, normal)).sameAs(bitmap(R.mipmap.pic_redpacket_nomal_icon)));
        assertTrue(icon(marker(main, locked)).sameAs(bitmap(R.mipmap.pic_redpacket_pwd_icon)));
        Marker own = null;
        ViewGroup mapView = main.findViewById(R.id.frag_redpacket_map);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            // Packet markers carry a Map tag, so the one untagged Marker is taken as the user's
            // own position.
            if (child instanceof Marker && child.getTag() == null) own = (Marker) child;
        }
        assertNotNull(own);
        assertTrue(icon(own).sameAs(bitmap(R.mipmap.pic_map_my_position)));
        assertEquals(mapView.getWidth() / 2f, own.getTranslationX() + own.getWidth() / 2f, 1);   // the camera is on the fix
        // The balance is shown with a yen prefix and must equal the server's total_amount for this
        // user.
        assertTrue(Host.waitFor(10, () -> ("￥" + balance).equals(text(main, R.id.tv_redpacket_topbar_balance))));
        assertFalse("￥0.00".equals(text(main, R.id.tv_redpacket_topbar_balance)));
        assertTrue(Host.waitFor(10, () -> main.findViewById(R.id.relative_redpacket_city_info).getVisibility() == View.VISIBLE));
        assertEquals(lord.get("nickname"), text(main, R.id.tv_redpacket_city_info_name));
        assertEquals("文三路2号", text(main, R.id.tv_redpacket_city_info_address));
        main.findViewById(R.id.relative_redpacket_city_info).performClick();
        Intent city = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), city.getComponent().getClassName());
        // The city banner's page URL is the base URL plus the area code from the fix's place.
        assertEquals(Host.server.baseUrl() + "h5/myzhucheng?area_code=330106", city.getStringExtra("url"));

        // Each opened() call consumes the start it checks, so these four checks stay independent.
        assertEquals(SendRedpacketActivity.class.getName(), opened(main, R.id.image_redpacket_send));
        assertEquals(MiMeActivity.class.getName(), opened(main, R.id.image_redpacket_topbar_avatar));
        assertEquals(TabViewWebActivity.class.getName(), opened(main, R.id.image_redpacket_my));
        assertEquals(JiFenActivity.class.getName(), opened(main, R.id.image_map_fenhong));
    }

    @Test
    public void noticeDialogOnlyWhenSetThenAlipayBindingReachesServer() throws Exception {
        Host.login("13900070003");
        Host.start(new Intent(app, MainActivity.class));
        Host.waitFor(4, () -> false);
        // With no notice and no newer version, no dialog at all is shown, not even the Alipay
        // binding prompt.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Host.server.setNotice("今晚八点发大钻石");
        Host.start(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(10, () -> dialogWith("今晚八点发大钻石") != null));
        // The binding prompt is expected to follow the notice dialog.
        assertTrue(Host.waitFor(5, () -> dialogWith("请绑定支付宝") != null));
        ((AlertDialog) dialogWith("请绑定支付宝")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the binding must reach the server, which then marks the user with
        // alipay_accredit "1".
        assertTrue(Host.waitFor(10, () -> "1".equals(Host.server.state().user("13900070003").get("alipay_accredit"))));
    }

    // ---- opening a packet ----

    @Test
    public void tappingPacketsOpensThemInClaimMode() throws Exception {
        double lat = 30.40, lng = 120.10;
        String sender = Host.login("13900080001").get("token");
        String normal = send(sender, lat + 0.001, lng, null);
        String locked = send(sender, lat, lng + 0.001, "2468");
        String myId = Host.login("13900080002").get("id");
        locate(lat, lng, "文三路2号");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(10, () -> marker(main, locked) != null));

        marker(main, normal).performClick();
        // Tapping a marker shows the opening dialog, and its top background image opens the
        // packet.
        dialogView().findViewById(R.id.image_open_redpacket_top_bg).performClick();
        Activity info = Host.follow(main, 5);
        assertTrue(info instanceof RedpacketInfoActivity);
        // Action 0 is the claim mode the info screen is started with. A default of 1 makes a
        // missing extra fail the check.
        assertEquals(0, info.getIntent().getIntExtra("action", 1));
        // The server lists claimer ids in one string, so contains() checks for this user's id.
        assertTrue(Host.waitFor(10, () -> Host.server.state().packet(normal).get("claimers").contains(myId)));

        marker(main, locked).performClick();
        dialogView().findViewById(R.id.image_open_redpacket_top_bg).performClick();
        // A locked packet asks for its password on a dial pad dialog before the info screen
        // starts.
        dial("2468");
        info = Host.follow(main, 10);
        assertTrue(info instanceof RedpacketInfoActivity);
        assertEquals(locked, info.getIntent().getStringExtra("redpacket_id"));
        assertTrue(Host.waitFor(10, () -> Host.server.state().packet(locked).get("claimers").contains(myId)));
    }

    @Test
    public void wrongPasswordKeepsPacketClosed() throws Exception {
        double lat = 30.60, lng = 120.10;
        String sender = Host.login("13900080003").get("token");
        String locked = send(sender, lat, lng + 0.001, "1357");
        Host.login("13900080004");
        locate(lat, lng, "文二路3号");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(10, () -> marker(main, locked) != null));

        marker(main, locked).performClick();
        dialogView().findViewById(R.id.image_open_redpacket_top_bg).performClick();
        dial("1111");
        // A wrong code shows the error toast as its text.
        assertTrue(Host.waitFor(10, () -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        Host.waitFor(1, () -> false);
        // After a one-second pause, no activity has been started and the packet's claimers string
        // is still empty.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", Host.server.state().packet(locked).get("claimers"));
    }

    // ---- picking a place ----

    @Test
    public void pickedPlaceReturnsToSendScreen() throws Exception {
        double lat = 30.80, lng = 120.10;
        Host.login("13900110001");
        locate(lat, lng, "古墩路1号");
        // The mall is 0.002 north of the fix. The lake area and hotel are about 0.1 away and are
        // reached only through the name search.
        Places.PLACES.add(place("万达广场", "古墩路5号", lat + 0.002, lng));
        Places.PLACES.add(place("西湖景区", "龙井路1号", lat + 0.1, lng));
        Places.PLACES.add(place("西湖饭店", "龙井路9号", lat + 0.1, lng + 0.003));
        SendRedpacketActivity send = Host.start(new Intent(app, SendRedpacketActivity.class));
        send.findViewById(R.id.relative_send_redpacket_position).performClick();
        // Peeking keeps the request, so the picker's result can be handed back to the send screen
        // at the end.
        Intent request = shadowOf(send).peekNextStartedActivityForResult().intent;
        SearchPositionActivity search = Host.follow(send, 5);

        RecyclerView nearby = search.findViewById(R.id.recycler_search_position);
        // The initial nearby list comes from a reverse lookup around the fix.
        assertTrue(Host.waitFor(10, () -> rowTitles(nearby).size() == 2));
        assertEquals("古墩路1号", rowTitles(nearby).get(0));   // the fix's own place, then the mall
        assertEquals("万达广场", rowTitles(nearby).get(1));

        EditText box = search.findViewById(R.id.edit_search_position_topmiddle);
        box.requestFocus();
        // Focusing the search box hides the main panel.
        assertEquals(View.GONE, search.findViewById(R.id.linear_search_position_main).getVisibility());
        shadowOf(search).setCurrentFocus(box);   // the device reports the focused view
        box.setText("西湖");
        // The search action runs a name lookup for the text, which matches both lake entries.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView keywords = search.findViewById(R.id.recycler_search_position_keyword);
        assertTrue(Host.waitFor(10, () -> rowTitles(keywords).size() == 2));
        keywords.getChildAt(0).performClick();
        // Choosing a suggestion brings the main panel back.
        assertEquals(View.VISIBLE, search.findViewById(R.id.linear_search_position_main).getVisibility());
        assertTrue(Host.waitFor(10, () -> rowTitles(nearby).contains("西湖饭店")));   // reloaded around the suggestion
        nearby.getChildAt(rowTitles(nearby).indexOf("西湖饭店")).performClick();
        // Choosing the area option sets range "0", which the send screen labels as whole district
        // or county.
        search.findViewById(R.id.tv_search_position_item_area).performClick();
        search.findViewById(R.id.tv_search_position_topright).performClick();

        assertTrue(search.isFinishing());
        // The picker finishes with result code 10030 and a bundle under "data". The coordinates
        // are floats, hence the 1e-4 tolerance.
        assertEquals(10030, shadowOf(search).getResultCode());
        android.os.Bundle data = shadowOf(search).getResultIntent().getBundleExtra("data");
        assertEquals("0", data.getString("range"));
        assertEquals(lat + 0.1, data.getFloat("lat"), 1e-4);
        assertEquals(lng + 0.003, data.getFloat("lng"), 1e-4);
        assertEquals("龙井路9号", data.getString("address"));
        // Robolectric does not deliver results between activities itself, so the picker's result
        // intent is passed to the send screen by hand.
        shadowOf(send).receiveResult(request, 10030, shadowOf(search).getResultIntent());
        assertEquals("龙井路9号", text(send, R.id.tv_send_redpacket_position_content));
        assertEquals("全区/县", text(send, R.id.tv_send_redpacket_position));
    }

    @Test
    public void confirmBeforeAnyPlaceIsListedKeepsThePickerOpen() throws Exception {
        Host.login("13900110002");   // no fix: the nearby list stays empty
        SearchPositionActivity search = Host.start(new Intent(app, SearchPositionActivity.class));
        Host.idleFor(1);
        search.findViewById(R.id.tv_search_position_topright).performClick();
        // Without a listed place to return, confirming leaves the picker open.
        assertFalse(search.isFinishing());
    }

    // ---- helpers ----

    /** The host's last known fix at that point, whose place is the given street address. */
    private void locate(double lat, double lng, String address) {
        // A GPS fix stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given this last known location, so a last-known-location
        // query finds the fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The place sits exactly on the fix, so it is at distance 0 and comes first in reverse
        // lookups. Its name and first address line are both the given address.
        Places.PLACES.add(place(address, address, lat, lng));
    }

    private static Address place(String name, String line, double lat, double lng) {
        // Every place is in Hangzhou with postal code 330100 unless a test changes it afterwards,
        // as the map tab test does.
        Address a = new Address(java.util.Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, line);
        a.setLocality("杭州市");
        a.setPostalCode("330100");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** A packet sent by another user, as its client would; returns its id. */
    private static String send(String token, double lat, double lng, String password) throws Exception {
        // Each packet is 1.00 split into 2. The password parameter is sent only when one is given.
        Host.post("api/baina/send", "token=" + token + "&title=t&amount=1.00&count=2&lat=" + lat + "&lng=" + lng
                + (password == null ? "" : "&password=" + password));
        // The new packet's id is taken as the last one the server lists, so this is right only if
        // nothing else sends in between.
        List<String> ids = Host.server.state().packetIds();
        return ids.get(ids.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Marker marker(Activity main, String packetId) {
        ViewGroup map = main.findViewById(R.id.frag_redpacket_map);
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            // Only packet markers carry a Map tag with an "id"; the untagged own-position marker
            // is skipped. Returns null while the packet has no marker yet.
            if (child instanceof Marker && child.getTag() instanceof Map
                    && packetId.equals(((Map<String, String>) child.getTag()).get("id"))) return (Marker) child;
        }
        return null;
    }

    private static Bitmap icon(Marker marker) {
        // sameAs on the result compares the icon with a decoded resource pixel by pixel.
        return ((BitmapDrawable) marker.getDrawable()).getBitmap();
    }

    private Bitmap bitmap(int res) {
        return BitmapFactory.decodeResource(app.getResources(), res);
    }

    private static <T extends Fragment> Fragment fragment(MainActivity main, Class<T> type) {
        // Returns the first added fragment of that type, or null before that tab has been created.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view and names the screen it starts. */
    private static String opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the start it returns, so the next call sees only later
        // starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a dismissed dialog with the same text is not
            // returned.
            if (d.isShowing() && holds(d.getWindow().getDecorView(), text)) return d;
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // Exact text match, searched depth-first through the dialog's whole view tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static View dialogView() {
        // The pad and opening dialog are assumed to be the dialog shown most recently.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types the digits on the dial pad shown last. */
    private static void dial(String digits) throws Exception {
        View pad = dialogView();
        // Each character is looked up afresh and clicked in order, so "2468" presses 2, 4, 6, 8.
        for (char c : digits.toCharArray()) find(pad, String.valueOf(c)).performClick();
    }

    private static View find(View view, String text) {
        // Requiring a click listener skips labels that merely display the same digit.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only laid-out rows are children of a RecyclerView, so this reads the titles on screen,
        // top to bottom. Every row must hold the title view.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_location_address_item_title)).getText().toString());
        }
        return titles;
    }
}
