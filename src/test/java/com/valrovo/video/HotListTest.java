/*
 * Hosts HotFragment and JokeFragment over the home content area through fragment transactions,
 * each built with the no-argument constructor as on recreation. The tests check that opening
 * comments hides the bottom menu and that onKeyDown shows it again, that a detach and attach still
 * gives the pager two pages, that the joke list reloads stale data only while shown, tracked by
 * the stored last update time for (2, 0), and that JokeListBaseAdapter fills or hides its two
 * keyword slots. run executes each transaction at once, so its effect can be checked on the next
 * line.
 */
package com.valrovo.video;

import static com.valrovo.video.HomeFeedTest.waitForList;
import static com.valrovo.video.PlaybackTest.row;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrovo.video.util.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.function.UnaryOperator;

/** The hot and joke lists (data command 5) when a host adds them to the main screen. */
public class HotListTest extends AppTestBase {

    @Test
    public void hotListOpensCommentsWithoutMenuArgumentAndKeepsTwoPagesWhenRebuilt() {
        MainActivity main = startApp();
        HotFragment hot = new HotFragment(); // as the system recreates it
        ViewPager pager = host(main, hot);
        // Taps the comment button in the first row of the hot list's first page.
        row(page(pager), 0).findViewById(R.id.comment_layout).performClick();
        View menu = main.findViewById(R.id.menu_boottom);
        assertEquals(View.GONE, menu.getVisibility());
        // onKeyDown closes the comments and restores the bottom menu.
        hot.onKeyDown();
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Detaching and attaching rebuilds the fragment's views; the rebuilt pager must still have
        // two pages.
        run(main, t -> t.detach(hot));
        run(main, t -> t.attach(hot));
        assertEquals(2, ((ViewPager) hot.getView().findViewById(R.id.hotViewPager)).getAdapter().getCount());
    }

    @Test
    public void jokeListRefreshesStaleDataWhenShownNotWhenHidden() throws Exception {
        MainActivity main = startApp();
        JokeFragment joke = new JokeFragment();
        host(main, joke);
        // A last update time of 1 ms after the epoch makes the joke list stale.
        Preference.saveLastUpdateTime(2, 0, 1); // loaded long ago
        run(main, t -> t.hide(joke));
        // Gives any request time to reach the server; the stored time still reads 1, so hiding
        // started no load.
        settle();
        assertEquals("no refresh while hidden", 1, Preference.getLastUpdateTime(2, 0));
        run(main, t -> t.show(joke));
        waitUntil("a refresh once shown", () -> Preference.getLastUpdateTime(2, 0) > 1);
        long loaded = Preference.getLastUpdateTime(2, 0);
        run(main, t -> t.hide(joke));
        // Hiding and showing again within the freshness window leaves the stored time untouched,
        // so no second load runs.
        run(main, t -> t.show(joke));
        settle();
        assertEquals("fresh data kept", loaded, Preference.getLastUpdateTime(2, 0));

        run(main, t -> t.detach(joke));
        run(main, t -> t.attach(joke));
        assertEquals(2, ((ViewPager) joke.getView().findViewById(R.id.hotViewPager)).getAdapter().getCount());
    }

    @Test
    public void jokeRowFillsBothKeywordSlotsAndClearsThemForAVideoWithoutTags() throws Exception {
        MainActivity main = startApp();
        // Takes a real video from the home feed and copies it with empty tags for the second row.
        JSONObject video = waitForList(main, 5).getVideoListBaseAdapter().getData().getJSONObject(0);
        JSONObject bare = new JSONObject(video.toString()).put("tags", "");
        JokeListBaseAdapter adapter = new JokeListBaseAdapter(main);
        adapter.addData(new JSONArray().put(video).put(bare), false, true);
        // The row layout is not among the resources, so a recycled row is built by hand.
        JokeListBaseAdapter.ViewHolder holder = new JokeListBaseAdapter.ViewHolder();
        // Fills every declared field of the holder with a new view of that field's type, built
        // through its Context constructor.
        for (Field f : JokeListBaseAdapter.ViewHolder.class.getDeclaredFields()) {
            f.set(holder, f.getType().getConstructor(Context.class).newInstance(main));
        }
        // The holder rides on the row's tag, so getView reuses it instead of inflating a row.
        View row = new View(main);
        row.setTag(holder);

        adapter.getView(0, row, null);
        // Splits the tags on commas; the first two parts must appear in the two keyword slots.
        String[] tags = video.getString("tags").split(",");
        assertEquals(tags[0], holder.keyword1.getText().toString());
        assertEquals(tags[1], holder.keyword2.getText().toString());
        assertEquals(View.VISIBLE, holder.keywordLayout2.getVisibility());
        // Binding the tagless video to the same holder hides both keyword slots.
        adapter.getView(1, row, null);
        assertEquals(View.GONE, holder.keywordLayout1.getVisibility());
        assertEquals(View.GONE, holder.keywordLayout2.getVisibility());
    }

    /** Adds the fragment over the home tab and waits for its first page to load. */
    private static ViewPager host(MainActivity main, Fragment fragment) {
        run(main, t -> t.add(R.id.content, fragment));
        ViewPager pager = fragment.getView().findViewById(R.id.hotViewPager);
        // The first page exists and its adapter has data, then 2000 ms are advanced before the
        // pager is used.
        waitUntil("the hot list", () -> pager.getChildCount() > 0 && page(pager).getVideoListBaseAdapter().getCount() > 0);
        advance(2000);
        return pager;
    }

    private static VideoListView page(ViewPager pager) {
        return (VideoListView) pager.getChildAt(0);
    }

    private static void run(MainActivity main, UnaryOperator<FragmentTransaction> change) {
        // Executes pending transactions right after the commit, so the fragment's views exist when
        // the call returns.
        change.apply(main.getSupportFragmentManager().beginTransaction()).commit();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Lets a request that was started reach the server and its reply land. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms real sleep plus 50 ms of advanced clock, so a background request can
        // reach the server and its reply can run on the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            advance(50);
        }
    }
}
