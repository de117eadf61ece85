/*
 * Exercises library and helper classes the way the app's screens call them: the cover chooser
 * through simulated touches and clicks, key-value stores by writing and reading back, a queued
 * runner across threads, preferences, the share marker and a latitude helper, two pager adapters,
 * and the shared screen list of BaseToolBarActivity. Most tests turn the main looper with idle so
 * posted work, layout and scrolling settle before the asserts run. Static state such as
 * Global.USERINFOMAP and RongContextList is set or cleared by the test that uses it.
 */
package com.dalnoren.xiaoqu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alipay.apmobilesecuritysdk.g.b;
import com.dalnoren.xiaoqu.activity.BaseToolBarActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.adapter.TabFragmentPagerAdapter;
import com.dalnoren.xiaoqu.adapter.ViewPagerAdapter;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.MapUtilsHelp;
import com.dalnoren.xiaoqu.utils.SharedPreferenceUtils;
import com.dalnoren.xiaoqu.view.ShareMarker;
import com.luck.picture.lib.LeaveMsgCoverActivity;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cover chooser, secure store, helpers: library parts, called as their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The Robolectric application, used as the Context of every store and view built here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Moves the main looper's clock forward by the given time and runs every post that comes due,
     * with no real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Every event carries the same down time, so the grid reads down, moves and up as one gesture;
     * the 20 ms idle moves the clock, so each event gets a later event time.
     */
    private static void touch(View view, long down, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        idle(20);
    }

    private static View cell(RecyclerView grid, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // is why position 9 is scrolled to before use.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void coverChooserReordersByDragMarksCoversAndReturnsTheList() throws Exception {
        // Ten items named p0 to p9, so the returned order can be read from their paths.
        ArrayList<LocalMedia> media = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            LocalMedia m = new LocalMedia();
            m.setPath("p" + i);
            media.add(m);
        }
        // The cover screen takes the list as the "data" extra and hands it back under the same
        // key.
        Activity cover = Robolectric.buildActivity(LeaveMsgCoverActivity.class,
                new Intent(app, LeaveMsgCoverActivity.class).putExtra("data", media)).setup().get();
        RecyclerView grid = cover.findViewById(R.id.recyclerview_choose_cover);
        idle(100);

        // long-press the second picture and drag it past the fifth, one row down
        View from = grid.findViewHolderForAdapterPosition(1).itemView;
        // The centre of the second cell, in the grid's own coordinates.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding still for a second before moving passes the long-press timeout, which turns the
        // touch into a drag.
        idle(1000);
        // The finger moves 1.6 cell heights down in 10-pixel steps, so the grid sees a move event
        // at every place on the way; the expected result puts p1 at position 4.
        float endY = y + from.getHeight() * 1.6f;
        for (float at = y; at < endY; at += 10) {
            touch(grid, down, MotionEvent.ACTION_MOVE, x, at);
        }
        touch(grid, down, MotionEvent.ACTION_UP, x, endY);
        idle(500);

        // mark the first and the moved picture (the third is marked, then its mark tapped off); the tenth cannot be a cover
        cell(grid, 0, R.id.image_chose_cover_content).performClick();
        // Position 2 now holds p2, since p1 moved away.
        cell(grid, 2, R.id.image_chose_cover_content).performClick();
        cell(grid, 2, R.id.image_choose_cover_cover).performClick();
        cell(grid, 4, R.id.image_chose_cover_content).performClick();
        // Position 4 holds the dragged p1, and tapping its picture shows its cover mark.
        assertEquals(View.VISIBLE, cell(grid, 4, R.id.image_choose_cover_cover).getVisibility());
        grid.scrollToPosition(9);
        // Lets the scroll lay out position 9 before it is touched.
        idle(100);
        cell(grid, 9, R.id.image_chose_cover_content).performClick();
        assertEquals("封面只能设置前9张，拖动可以排序", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cell(grid, 9, R.id.image_choose_cover_cover).getVisibility());

        // Next finishes with RESULT_OK and the reordered list.
        cover.findViewById(R.id.tv_leave_msg_cover_next).performClick();
        assertTrue(cover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
        List<String> order = new ArrayList<>();
        for (LocalMedia m : (ArrayList<LocalMedia>) shadowOf(cover).getResultIntent().getSerializableExtra("data")) {
            // "*" marks items with isChooseCover set, so the expected list reads: p0 and p1 are
            // covers, p2 is not after its mark was tapped off.
            order.add(m.getPath() + (m.isChooseCover ? "*" : ""));
        }
        assertEquals(Arrays.asList("p0*", "p2", "p3", "p4", "p1*", "p5", "p6", "p7", "p8", "p9"), order);
    }

    @Test
    public void secureStoresReadBackEachValueByFileAndKey() throws Exception {
        com.alipay.b.a.a.d.a.a(app, "storeA", "key", "one");
        com.alipay.b.a.a.d.a.a(app, "storeB", "key", "two");
        assertEquals("one", com.alipay.b.a.a.d.a.a(app, "storeA", "key"));
        assertEquals("two", com.alipay.b.a.a.d.a.a(app, "storeB", "key"));
        // The test expects the raw SharedPreferences entry for the same file and key to differ
        // from the plain value.
        assertNotEquals("one", app.getSharedPreferences("storeA", Context.MODE_PRIVATE).getString("key", null));
        // A null Context is expected to give null, not an exception.
        assertNull(com.alipay.b.a.a.d.a.a(null, "storeA", "key"));

        com.alipay.apmobilesecuritysdk.g.a.a(app, "secA", "key", "three");
        assertEquals("three", com.alipay.apmobilesecuritysdk.g.a.a(app, "secA", "key"));
        // A key never written reads as null.
        assertNull(com.alipay.apmobilesecuritysdk.g.a.a(app, "secA", "other"));

        // without a Context: one JSON object per file, kept in the process and on external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file name from nanoTime keeps runs from reading each other's files on external
        // storage.
        String file = "sec" + System.nanoTime();
        com.alipay.apmobilesecuritysdk.g.a.a(file, "k1", "four");
        com.alipay.apmobilesecuritysdk.g.a.a(file, "k2", "five");
        // The test reads the written file straight from external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), ".SystemConfig/" + file);
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(json.contains("\"k1\"") && json.contains("\"k2\""));
        // The system property named after the file is cleared before reading back, so the two
        // reads below must succeed from the saved file.
        System.clearProperty(file);
        assertEquals("four", com.alipay.apmobilesecuritysdk.g.a.a(file, "k1"));
        assertEquals("five", com.alipay.apmobilesecuritysdk.g.a.a(file, "k2"));
    }

    @Test
    public void taskRunnerDrainsItsQueueInOrderEvenAfterAFailingTask() throws Exception {
        b owner = new b();
        // Synchronized because the tasks add to it from a thread other than the test's.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // queued holds the first task until all five are queued, so the rest wait behind a running
        // task; the last task releases done.
        CountDownLatch queued = new CountDownLatch(1), done = new CountDownLatch(1);
        owner.a(() -> {
            try {
                queued.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ran.add("1");
        });
        owner.a(() -> ran.add("2"));
        // A task that throws must not stop the ones after it: "3" still has to run.
        owner.a(() -> {
            throw new IllegalStateException("task fails");
        });
        owner.a(() -> ran.add("3"));
        owner.a(done::countDown);
        queued.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The exact list also shows no task ran twice or out of turn.
        assertEquals(Arrays.asList("1", "2", "3"), ran);
    }

    @Test
    public void preferencesAndShareMarkerAndMarkerLatitude() {
        new SharedPreferenceUtils(app).putString("city", "北京");
        // A new helper for each call shows the value lives in the preferences file, not in the
        // object; an unknown key reads as "".
        assertEquals("北京", new SharedPreferenceUtils(app).getString("city"));
        assertEquals("", new SharedPreferenceUtils(app).getString("none"));

        // ShareMarker is expected to read distance from the user map when it is built and to show
        // it with 米.
        Global.USERINFOMAP = new HashMap<>(Collections.singletonMap("distance", "2000"));
        TextView distance = new ShareMarker(app).findViewById(R.id.tv_share_marker_distance);
        assertEquals("2000米", distance.getText().toString());

        // The expected value is 39.9 − 1000/111000 = 39.9 − 0.009009… ≈ 39.890991, compared to
        // within 1e-9.
        assertEquals(39.9 - 1000 / 111000d, MapUtilsHelp.getShareMarkerLat(39.9, 900), 1e-9);
    }

    @Test
    public void pagerAdapterGivesPagesAndTitlesAndKeepsPagesScrolledOff() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        // FragmentPagerAdapter adds its fragments into the pager's id, so the pager needs one.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        List<Fragment> pages = Arrays.asList(new Fragment(), new Fragment(), new Fragment());
        pager.setAdapter(new TabFragmentPagerAdapter(activity.getSupportFragmentManager(), pages,
                new ArrayList<>(Arrays.asList("一", "二", "三"))));
        idle(100);
        assertEquals("二", pager.getAdapter().getPageTitle(1));
        // With page 0 shown, the pager also loads its neighbour, so pages 0 and 1 are added.
        assertTrue(pages.get(0).isAdded() && pages.get(1).isAdded());
        pager.setCurrentItem(2);
        idle(1000);
        assertTrue(pages.get(2).isAdded());
        // Page 0 is now beyond the pager's one-page offscreen limit; the adapter is expected to
        // keep it attached.
        assertFalse(pages.get(0).isDetached());
        // The second constructor takes the titles as an array rather than a list.
        assertEquals("三", new TabFragmentPagerAdapter(activity.getSupportFragmentManager(), pages,
                new String[]{"一", "二", "三"}).getPageTitle(2));
    }

    @Test
    public void viewPagerDropsThePagesOfAReplacedListWhenScrolledOff() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        // Plain views are added as children, not fragments, so this pager needs no id.
        activity.setContentView(pager);
        List<View> old = Arrays.asList(new View(activity), new View(activity));
        // The adapter gets a copy of the list; setList below swaps in five new pages.
        ViewPagerAdapter adapter = new ViewPagerAdapter(new ArrayList<>(old));
        pager.setAdapter(adapter);
        idle(100);
        ArrayList<View> pages = new ArrayList<>();
        for (int i = 0; i < 5; i++) pages.add(new View(activity));
        adapter.setList(pages);
        // Jumping to page 4 without scrolling; after the pager lays out again, neither old view
        // may remain among its children.
        pager.setCurrentItem(4, false);
        idle(100);
        assertEquals(-1, pager.indexOfChild(old.get(0)));
        assertEquals(-1, pager.indexOfChild(old.get(1)));
    }

    /**
     * A WebActivity at a local URL with no signed-in user, taken through create, start and resume.
     */
    private static WebActivity web() {
        Global.USERINFOMAP = null;
        return Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "http://127.0.0.1/h5/page")).setup().get();
    }

    @Test
    public void toolbarScreensFinishAsAGroupAndBackCallsTheListenerFirst() {
        // RongContextList is static, so it is cleared to keep screens from other tests out of it.
        BaseToolBarActivity.RongContextList.clear();
        WebActivity a = web(), b = web(), c = web();
        a.addActivity(a);
        a.addActivity(b);
        // b is added twice; after one popActivity(b) the list must hold no b at all.
        a.addActivity(b);
        a.addActivity(c);
        a.popActivity(b);
        assertTrue(b.isFinishing());
        assertEquals(Arrays.asList(a, c), BaseToolBarActivity.RongContextList);
        // popAllActivity, called from any member, finishes every screen in the list and empties
        // it.
        c.popAllActivity();
        assertTrue(a.isFinishing() && c.isFinishing());
        assertTrue(BaseToolBarActivity.RongContextList.isEmpty());

        WebActivity page = web();
        // The array lets the lambda record whether the page was still open when the listener ran.
        boolean[] openWhenCalled = {false};
        page.setOnBackClickListener(() -> openWhenCalled[0] = !page.isFinishing());
        // The toolbar's navigation button is an ImageButton child, so clicking each ImageButton
        // presses back.
        for (int i = 0; i < page.mToolbar.getChildCount(); i++) {
            if (page.mToolbar.getChildAt(i) instanceof ImageButton) page.mToolbar.getChildAt(i).performClick();
        }
        assertTrue(openWhenCalled[0]);
        // The listener ran while the page was open, and the page finishes afterwards.
        assertTrue(page.isFinishing());
    }
}
