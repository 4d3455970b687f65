/*
 * Robolectric tests that praising a video counts it once, whether from its list row or from the
 * comment view, and that the praise is kept in the likes list (DBHelper type 2) and stays shown
 * when rows are drawn again. row finds a feed row by title, on a tall screen set by the class's
 * Config so the feed's rows are laid out as children. icon names the resource a drawable was
 * loaded from, and settle alternates real sleeps with clock advances so replies from other threads
 * can land before checks. Counts are compared on screen, in the database and on server.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.util.Preference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 4: praising a video from the list and from the comment view, once only, kept in likes. */
@Config(qualifiers = "w360dp-h1600dp")
public class PraiseTest extends AppTestBase {

    @Test
    public void praiseFromListAndCommentViewCountsOnce() throws Exception {
        MainActivity main = startApp();
        View row = row(main, "猫咪偷吃鱼被抓现行");                    // video 1, 86 praises
        // Two taps: the second must change nothing, so 87 and one like row hold after each.
        for (int tap = 0; tap < 2; tap++) {
            row.findViewById(R.id.praise_layout).performClick();
            assertEquals("87", text(row, R.id.praise_num));
            waitUntil("the like to be kept", () -> likes(main) == 1);
            // Gives any reply to the second tap time to land before the next pass checks the
            // counts again.
            settle();
        }
        assertEquals(R.drawable.praise_clicked, icon(row, R.id.praise_icon));
        assertEquals(1, likes(main));
        assertEquals(87, server.video(1).getInt("up_num"));

        row(main, "吉他弹唱晴天").findViewById(R.id.comment_layout).performClick();  // video 2, 64
        View bar = main.findViewById(R.id.comment_praise_layout);
        assertEquals("64", text(bar, R.id.praise_num));
        // In the comment view the first tap moves the count from 64 to 65 and switches the icon to
        // praise_clicked.
        bar.performClick();
        assertEquals("65", text(bar, R.id.praise_num));
        assertEquals(R.drawable.praise_clicked, icon(bar, R.id.praise_icon));
        // Waits for Preference.isVideoUp(2) before checking the server count.
        waitUntil("the praise to be accepted", () -> Preference.isVideoUp(2));
        assertEquals(65, server.video(2).getInt("up_num"));

        // Opened again, the comment view does not count the video a second time.
        main.findViewById(R.id.comment_back).performClick();
        row(main, "吉他弹唱晴天").findViewById(R.id.comment_layout).performClick();
        // The count shown on reopening is kept and compared after a tap, rather than assuming 65,
        // so only the no-second-count rule is checked.
        String shown = text(bar, R.id.praise_num);
        bar.performClick();
        settle();
        assertEquals(shown, text(bar, R.id.praise_num));
        assertEquals(65, server.video(2).getInt("up_num"));
    }

    @Test
    public void failedPraiseIsUndoneAndCanBeRetried() throws Exception {
        MainActivity main = startApp();
        View row = row(main, "猫咪偷吃鱼被抓现行");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // The current network is kept for later; with none, the praise fails with a toast and the
        // count and icon return to 86 and praise_click.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.findViewById(R.id.praise_layout).performClick();
        settle();
        assertEquals("当前网络不可用！", ShadowToast.getTextOfLatestToast());
        assertEquals("86", text(row, R.id.praise_num));
        assertEquals(R.drawable.praise_click, icon(row, R.id.praise_icon));
        assertEquals(0, likes(main));

        // Restoring the kept network lets the same row be praised again, and this time it counts.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        row.findViewById(R.id.praise_layout).performClick();
        waitUntil("the like to be kept", () -> likes(main) == 1);
        assertEquals("87", text(row, R.id.praise_num));
        assertEquals(87, server.video(1).getInt("up_num"));
    }

    @Test
    public void rowPraisedBeforeOpeningCommentsStaysPraisedWhenShownAgain() throws Exception {
        MainActivity main = startApp();
        row(main, "猫咪偷吃鱼被抓现行").findViewById(R.id.praise_layout).performClick();
        waitUntil("the like to be kept", () -> likes(main) == 1);
        row(main, "猫咪偷吃鱼被抓现行").findViewById(R.id.comment_layout).performClick();
        main.findViewById(R.id.comment_back).performClick();

        // A pull-down refresh puts newer videos on top and draws the rows again.
        VideoListView videos = (VideoListView) main.findViewById(R.id.video_listView).getParent().getParent();
        // autoRefresh runs the pull-down refresh without a gesture; an adapter count of 8 marks
        // that it has finished.
        videos.ptrl.autoRefresh();
        waitUntil("the refresh", () -> videos.getVideoListBaseAdapter().getCount() == 8);
        advance(2000);
        View row = row(main, "猫咪偷吃鱼被抓现行");
        // After the refresh the row must still show praise_clicked, and a further tap must not add
        // a second like.
        assertEquals(R.drawable.praise_clicked, icon(row, R.id.praise_icon));
        row.findViewById(R.id.praise_layout).performClick();
        settle();
        assertEquals(1, likes(main));
    }

    @Test
    public void praisedRowDrawnAgainStaysPraised() throws Exception {
        MainActivity main = startApp();
        row(main, "猫咪偷吃鱼被抓现行").findViewById(R.id.praise_layout).performClick();
        waitUntil("the like to be kept", () -> likes(main) == 1);
        // Rows are drawn again from the list's data, as when a page is added or rows scroll back.
        VideoListView videos = (VideoListView) main.findViewById(R.id.video_listView).getParent().getParent();
        // notifyDataSetChanged makes the adapter bind its rows again from its data, so 87 and the
        // praised icon must come from that data.
        videos.getVideoListBaseAdapter().notifyDataSetChanged();
        advance(100);
        View row = row(main, "猫咪偷吃鱼被抓现行");
        assertEquals("87", text(row, R.id.praise_num));
        assertEquals(R.drawable.praise_clicked, icon(row, R.id.praise_icon));
        row.findViewById(R.id.praise_layout).performClick();
        settle();
        assertEquals(87, server.video(1).getInt("up_num"));
    }

    /** The home list's row showing this title. */
    static View row(MainActivity main, String title) {
        View root = main.getWindow().getDecorView();
        // Waits until some shown title matches, then searches only the list's current children; a
        // title not among them throws AssertionError.
        waitUntil("the home feed", () -> texts(root, R.id.video_title).contains(title));
        ViewGroup list = root.findViewById(R.id.video_listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.video_title).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    private static int likes(Context context) {
        // Type 2 is the likes list; its size is the number of liked videos kept.
        return DBHelper.getInstance(context).getMyVideoList(2, 0).size();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets any reply still under way land. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms real sleep plus 50 ms of clock, about half a second each way: the
        // sleep gives other threads time to post and advance runs what they posted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            advance(50);
        }
    }
}
