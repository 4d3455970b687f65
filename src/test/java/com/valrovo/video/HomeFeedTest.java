/*
 * Drives the home screen with real touch drags against the stub server: the category tabs, paging
 * by pulling up until the footer shows, refreshing by pulling down, the rule that a list loaded
 * within five minutes is not refreshed again, a cached list shown while the server is down, and
 * retrying from the load-failed layout. Helpers find the list on screen by matching a pager
 * child's left edge to the pager's scroll, read video ids from the adapter's data, and read the
 * header's state text. waitForList is also used by other tests to wait for the first page.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrovo.video.util.Preference;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Job 2: the home feed, its categories, pages, cache, refresh and load failure. */
public class HomeFeedTest extends AppTestBase {

    @Test
    public void homeFeedShowsMenusPagesFooterAndRefreshes() {
        MainActivity main = startApp();
        // The default tabs come from the server when no menus are stored.
        assertEquals(Arrays.asList("推荐", "搞笑", "音乐", "生活"), tabs(main));
        // The first page of the recommended category holds five videos.
        VideoListView list = waitForList(main, 5);
        assertEquals(Arrays.asList(1, 2, 3, 5, 7), ids(list));
        assertEquals("猫咪偷吃鱼被抓现行", texts(list, R.id.video_title).get(0));

        // Dragging up from y 350 to 30 pulls the list's bottom and loads the next page, taking 5
        // ids to 8.
        drag(list.ptrl, 350, 30);
        waitUntil("the next page", () -> ids(list).size() == 8);
        assertEquals(Arrays.asList(1, 2, 3, 5, 7, 9, 11, 12), ids(list));
        // Keeps pulling, at most six times, until the footer text appears; the loop stops as soon
        // as it does.
        for (int i = 0; i < 6 && texts(list, R.id.not_more_text).isEmpty(); i++) {
            drag(list.ptrl, 350, 30);
        }
        assertEquals(Arrays.asList("没有更多了"), texts(list, R.id.not_more_text));

        tab(main, 1);
        VideoListView funny = waitForList(main, 4);
        assertEquals(Arrays.asList(1, 4, 7, 10), ids(funny));
        // A downward drag from 10 to 300 refreshes; the funny list's count stays at 4, so nothing
        // new came back.
        drag(funny.ptrl, 10, 300);
        waitUntil("the refresh", () -> head(funny).equals("刷新成功"));
        assertEquals(4, ids(funny).size());
        tab(main, 0);
        // Back on the first tab, the header still shows its idle text and all 8 ids are kept.
        assertEquals("a list updated within 5 minutes is not refreshed again", "下拉刷新", head(list));
        assertEquals(8, ids(list).size());
    }

    @Test
    public void cachedListShownFirstAndKeptWhenRefreshFails() throws IOException {
        waitForList(startApp(), 5);
        server.stop();
        // Marks list (1, 1) as loaded six minutes ago, past the five-minute rule, so the new
        // activity tries a refresh and fails.
        Preference.saveLastUpdateTime(1, 1, System.currentTimeMillis() - 6 * 60 * 1000);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoListView list = shownList(again);
        // The cached five ids show even though the server is stopped.
        assertEquals("cached, with the server down", Arrays.asList(1, 2, 3, 5, 7), ids(list));
        waitUntil("the failed refresh", () -> head(list).equals("刷新失败"));
        assertEquals(5, ids(list).size());
        // A failed refresh over cached data keeps the list and does not show the load-failed
        // layout.
        assertFalse(again.findViewById(R.id.load_fail_layout).isShown());

        server = StubServer.start();
        advance(1000);
        drag(list.ptrl, 10, 300);
        waitUntil("the pulled refresh", () -> ids(list).size() == 8);
        // The refresh puts the three new ids 9, 11 and 12 ahead of the five cached ones, and the
        // header reports the three.
        assertEquals(Arrays.asList(9, 11, 12, 1, 2, 3, 5, 7), ids(list));
        assertEquals("为您推荐了3条新视频", head(list));
    }

    @Test
    public void storedMenusGiveTabsAndFailedLoadRetries() throws IOException {
        // Preference must be initialised here because no activity has started yet to do it.
        Preference.init(RuntimeEnvironment.getApplication());
        // Stored menus give keys 3 and 4 with their names, so the tabs are built without the
        // server.
        Preference.saveMenusInfo("{\"menu_keys\":\"3,4\",\"menu_values\":\"音乐,生活\"}");
        // With the server stopped, the first category's load fails and shows the load-failed
        // layout.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("音乐", "生活"), tabs(main));
        View failed = main.findViewById(R.id.load_fail_layout);
        waitUntil("the load-failed layout", failed::isShown);

        server = StubServer.start();
        // Tapping the layout hides it at once and loads again.
        failed.performClick();
        assertFalse(failed.isShown());
        VideoListView list = waitForList(main, 4);
        // The first tab now uses category key 3 from the stored menus.
        assertEquals("category 3 from the stored menus", Arrays.asList(2, 6, 9, 12), ids(list));
        assertFalse(failed.isShown());
    }

    static List<String> tabs(MainActivity main) {
        RadioGroup group = main.findViewById(R.id.rg_items);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    static void tab(MainActivity main, int index) {
        ((RadioGroup) main.findViewById(R.id.rg_items)).getChildAt(index).performClick();
        // Lets the tab switch and any page change run before the caller reads the list.
        advance(100);
    }

    /** The list of the selected category: the pager's child that sits in view. */
    static VideoListView shownList(MainActivity main) {
        // The pager keeps several lists as children; the one on screen has its left edge at the
        // pager's current scroll, e.g. left 0 at scroll 0 for the first tab.
        ViewGroup pager = main.findViewById(R.id.vp_content);
        advance(50);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof VideoListView && child.getLeft() == pager.getScrollX()) {
                return (VideoListView) child;
            }
        }
        throw new AssertionError("no list in view");
    }

    static VideoListView waitForList(MainActivity main, int count) {
        // Waits for the expected count, then advances 1000 ms and looks the list up again.
        waitUntil(count + " videos", () -> ids(shownList(main)).size() == count);
        advance(1000);
        return shownList(main);
    }

    /**
     * Reads ids from the adapter's data, not the laid-out rows, so rows off screen count too; a
     * missing id reads as 0.
     */
    static List<Integer> ids(VideoListView list) {
        JSONArray data = list.getVideoListBaseAdapter().getData();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            out.add(data.optJSONObject(i).optInt("video_id"));
        }
        return out;
    }

    static String head(VideoListView list) {
        return ((TextView) list.findViewById(R.id.state_tv)).getText().toString();
    }

    /** A finger drag from fromY to toY in ten slow steps, then let go. */
    static void drag(View view, float fromY, float toY) {
        // Every event shares the down time; the ten moves come 100 ms apart at evenly spaced y
        // values, e.g. 350 to 30 gives 318, 286, and so on down to 30, and the release comes at
        // 1100 ms.
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, fromY);
        for (int i = 1; i <= 10; i++) {
            send(view, down, down + i * 100, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 10);
        }
        send(view, down, down + 1100, MotionEvent.ACTION_UP, toY);
        advance(100);
    }

    private static void send(View view, long down, long at, int action, float y) {
        // x is fixed at 100 and the meta state is 0; the event goes back to the pool once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
