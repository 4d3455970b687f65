/*
 * Robolectric tests for MyVideoActiviy, the screen listing watch history (videoType 1) and likes
 * (videoType 2) read from DBHelper. Two tests fill the database through the home feed, praising or
 * playing rows of a MainActivity, then open the screen with the Intent MyFragmentTest.openMenuRow
 * returns. The others use likesOf to write like rows straight into the database and open the
 * screen with a hand-built Intent. Checks compare what the list shows with what saved reads back,
 * covering deleting one row, clearing all, paging twelve rows at a time, row layout in edit mode
 * and tapping a row with and without a network.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.MyUserVideoModel;
import com.valrovo.video.ui.NetworkChangeDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Job 12: watch history and likes, listed from the local database. */
@Config(qualifiers = "h1000dp")
public class MyVideoTest extends AppTestBase {

    /**
     * Walks the tree depth first and collects each view with the id that isShown, so hidden copies
     * are left out; results come in tree order, which within a list is row order from the top.
     */
    private static List<View> shown(View view, int id, List<View> out) {
        if (view.getId() == id && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
        return out;
    }

    private static List<View> shown(Activity activity, int id) {
        // Starts from the window's decor view so every view in the activity's window is searched.
        return shown(activity.getWindow().getDecorView(), id, new ArrayList<>());
    }

    private List<MyUserVideoModel> saved(int type) {
        // Reads type 1 (history) or 2 (likes) straight from the database, independent of any
        // screen.
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMyVideoList(type, 0);
    }

    private MainActivity homeFeed() {
        MainActivity main = startApp();
        // More than one shown praise_layout means at least two feed rows are on screen, which the
        // tests need since they tap rows 0 and 1.
        waitUntil("the home feed", () -> shown(main, R.id.praise_layout).size() > 1);
        return main;
    }

    @Test
    public void likesListedOneDeletedThenAllClearedToTheEmptyState() {
        MainActivity main = homeFeed();
        // The first two titles are kept before tapping and later compared as sets, because the
        // order on the list screen is not checked.
        List<String> titles = texts(main.getWindow().getDecorView(), R.id.video_title).subList(0, 2);
        shown(main, R.id.praise_layout).get(0).performClick();
        shown(main, R.id.praise_layout).get(1).performClick();
        // The likes are written to the database after the clicks return, so the test waits for
        // both rows before opening the screen.
        waitUntil("the praises kept in likes", () -> saved(2).size() == 2);

        MyVideoActiviy likes = Robolectric.buildActivity(MyVideoActiviy.class,
                MyFragmentTest.openMenuRow(main, 1)).setup().get();
        View root = likes.getWindow().getDecorView();
        assertEquals("我的喜好视频", ((TextView) likes.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(new HashSet<>(titles), new HashSet<>(texts(root, R.id.item_title)));

        likes.findViewById(R.id.edit).performClick();
        advance(10);
        // Edit mode shows one editImage per row, two here.
        assertEquals(2, shown(likes, R.id.editImage).size());
        // Deletes the first row's video from the database and the list; which video remains is
        // read back from saved rather than assumed.
        shown(likes, R.id.editImage).get(0).performClick();
        advance(10);
        assertEquals(1, saved(2).size());
        assertEquals(1, texts(root, R.id.item_title).size());
        assertEquals(saved(2).get(0).getVideoModel().getTitle(), texts(root, R.id.item_title).get(0));

        // Clear empties the likes in the database and swaps the list for not_data_layout, leaving
        // the list INVISIBLE rather than GONE.
        likes.findViewById(R.id.clear).performClick();
        advance(10);
        assertEquals(0, saved(2).size());
        assertEquals(View.VISIBLE, likes.findViewById(R.id.not_data_layout).getVisibility());
        assertEquals(View.INVISIBLE, likes.findViewById(R.id.favoriteListView).getVisibility());
        assertEquals("您还没有喜爱的视频哦！", ((TextView) likes.findViewById(R.id.not_data_text)).getText().toString());
    }

    @Test
    public void historyKeepsOneRowPerVideoAndARowPlays() throws Exception {
        MainActivity main = homeFeed();
        // The static isContinue is set first so each play goes ahead without the mobile-network
        // question PlaybackTest answers by hand.
        NetworkChangeDialog.isContinue = true;
        List<String> titles = texts(main.getWindow().getDecorView(), R.id.video_title).subList(0, 2);
        // Rows 0, 1 and then 0 again: three plays of two videos, 600 ms each; the replay of row 0
        // must not add a third history row.
        for (int row : new int[]{0, 1, 0}) {
            shown(main, R.id.play_video_image).get(row).performClick();
            advance(600);
        }
        assertEquals("a replay keeps one row", 2, saved(1).size());

        MyVideoActiviy history = Robolectric.buildActivity(MyVideoActiviy.class,
                MyFragmentTest.openMenuRow(main, 0)).setup().get();
        assertEquals(new HashSet<>(titles), new HashSet<>(texts(history.getWindow().getDecorView(), R.id.item_title)));
        ListView list = history.findViewById(R.id.favoriteListView);
        // The tap starts PlayVideoActiviy with the video as JSON in videoData; its video_id
        // matches the first saved history row, the one shown at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PlayVideoActiviy.class.getName(), play.getComponent().getClassName());
        JSONObject video = new JSONObject(play.getStringExtra("videoData"));
        assertEquals(saved(1).get(0).getVideoId(), video.getLong("video_id"));

        int id = video.getInt("video_id");
        // Read before the player opens, so the wait below can check the count rose by exactly one.
        int plays = server.video(id).getInt("play_num");
        PlayVideoActiviy player = Robolectric.buildActivity(PlayVideoActiviy.class, play).setup().get();
        advance(600);
        assertEquals(video.getString("title"), texts(player.getWindow().getDecorView(), R.id.video_title).get(0));
        waitUntil("the play reported", () -> server.video(id).optInt("play_num") == plays + 1);
        // Six more seconds of clock take playback past its end, so the completion layout must be
        // showing.
        advance(6000);
        assertTrue(player.findViewById(R.id.mediacontroller_completion_layout).isShown());
    }

    /** Opens the likes screen, as MyFragment does, over n praised videos saved as the list row does. */
    private MyVideoActiviy likesOf(int n) throws Exception {
        // Ids run from 1 to n, each saved with type 2 as the JSON a list row saves, so the screen
        // reads the same fields a praise from the feed leaves.
        for (int id = 1; id <= n; id++) {
            JSONObject v = new JSONObject().put("video_id", id).put("title", "v" + id).put("logo", "http://video.example:7563/img/v1.png")
                    .put("duration", "00:05").put("play_num", 0).put("comment_num", 0).put("up_num", 1)
                    .put("user_icon", "").put("nick_name", "n").put("favorite_num", 0).put("video_url", "u")
                    .put("uid", 101).put("user_id", "u101").put("release_date", 0);
            DBHelper.getInstance(RuntimeEnvironment.getApplication()).saveUserVideo(id, v.toString(), 2);
        }
        // Carries the same title and videoType extras the personal tab's likes row sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActiviy.class)
                .putExtra("title", "我的喜好视频").putExtra("videoType", 2);
        return Robolectric.buildActivity(MyVideoActiviy.class, intent).setup().get();
    }

    @Test
    public void rowsLoadTwelveAtATimeUntilNoMore() throws Exception {
        // Thirteen rows are one more than the first page of twelve, so exactly one more page,
        // holding one row, must load.
        MyVideoActiviy likes = likesOf(13);
        ListView list = likes.findViewById(R.id.favoriteListView);
        // The adapter count includes footer views, so they are subtracted to count video rows:
        // twelve on the first page.
        assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Rows fill positions 0 to 11, so position 13 is the second footer, the no-more view; it
        // is fetched once and kept so its visibility can be read again after loading.
        View noMore = list.getAdapter().getView(13, null, list);
        assertEquals(View.GONE, noMore.getVisibility());
        // Two scrolls to the last position, each with three seconds of clock, first load the
        // thirteenth row and then find nothing more.
        for (int i = 0; i < 2; i++) {
            list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
            advance(3000);
        }
        assertEquals(13, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Once no page is left the no-more footer turns visible; it started GONE while more rows
        // could follow.
        assertEquals(View.VISIBLE, noMore.getVisibility());
    }

    @Test
    public void playCountStaysClearOfTheThumbnailInAndOutOfEditMode() throws Exception {
        MyVideoActiviy likes = likesOf(1);
        ListView list = likes.findViewById(R.id.favoriteListView);
        // Each pass checks the row and then taps edit, so the first pass sees normal mode and the
        // second edit mode.
        for (boolean edit : new boolean[]{false, true}) {
            View row = list.getChildAt(0);
            View playNum = row.findViewById(R.id.play_num);
            View editLayout = row.findViewById(R.id.edit_layout);
            assertEquals(edit, editLayout.isShown());
            // In both modes the play count must start at or right of the thumbnail's right edge,
            // and in edit mode end before edit_layout starts.
            assertTrue(playNum.getLeft() >= row.findViewById(R.id.video_image_layout).getRight());
            assertTrue(!edit || playNum.getRight() <= editLayout.getLeft());
            likes.findViewById(R.id.edit).performClick();
            advance(10);
        }
    }

    @Test
    public void offlineTapPlaysNothing() throws Exception {
        MyVideoActiviy likes = likesOf(1);
        // A null active network makes the tap find no connection: the screen shows its toast and
        // starts no player.
        shadowOf(likes.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListView list = likes.findViewById(R.id.favoriteListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("当前无网络连接，请检查网络！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(likes).getNextStartedActivity());
    }
}
