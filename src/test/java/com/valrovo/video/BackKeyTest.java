/*
 * Drives MainActivity with back-key presses to check the order in which back unwinds the screen:
 * full screen first, then the comment view, then an exit hint. Only a second press soon after the
 * hint finishes the activity. The private back() helper runs the main looper briefly after each
 * press, so work the key handling posts has landed before the assertions.
 */
package com.valrovo.video;

import static com.valrovo.video.HomeFeedTest.waitForList;
import static com.valrovo.video.PlaybackTest.row;
import static com.valrovo.video.PlaybackTest.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrovo.video.ui.NetworkChangeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the back key from full screen and comments, and two presses to leave. */
public class BackKeyTest extends AppTestBase {

    @Test
    public void backLeavesFullScreenAndCommentsThenTwoPressesExit() {
        MainActivity main = startApp();
        View row = row(waitForList(main, 5), 0);
        // The base class resets this flag to false before every test, so each test that plays a
        // video sets it again.
        NetworkChangeDialog.isContinue = true; // as the settings switch sets it
        row.findViewById(R.id.play_video_image).performClick();
        // Runs work the click posted with a delay, so the player is attached before full screen is
        // requested.
        advance(600);
        View menu = main.findViewById(R.id.menu_boottom);

        main.findViewById(R.id.full_screen).performClick();
        // The qualifiers are switched to landscape so back is pressed in the rotated
        // configuration, then switched back before the portrait layout is checked.
        rotate("land");
        back(main);
        rotate("port");
        assertEquals(View.VISIBLE, menu.getVisibility());
        // One child in the row's surface means the player view was returned to the row it left for
        // full screen.
        assertEquals("the player back in its row", 1, surface(row).getChildCount());

        row.findViewById(R.id.comment_layout).performClick();
        View comments = main.findViewById(R.id.comment_listview);
        waitUntil("the comments", comments::isShown);
        assertEquals(View.GONE, menu.getVisibility());
        back(main);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(comments.isShown());

        // With nothing left open, the first back only shows the hint; the second press, within the
        // window, finishes the activity.
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromFullScreenOpenedInCommentsReturnsToComments() {
        MainActivity main = startApp();
        View row = row(waitForList(main, 5), 0);
        NetworkChangeDialog.isContinue = true;
        row.findViewById(R.id.comment_layout).performClick();
        View comments = main.findViewById(R.id.comment_listview);
        waitUntil("the comments", comments::isShown);
        main.findViewById(R.id.full_screen).performClick();
        assertFalse(comments.isShown());
        rotate("land");
        back(main);
        rotate("port");
        assertTrue("back in the comments", comments.isShown());
        assertEquals(View.GONE, main.findViewById(R.id.menu_boottom).getVisibility());
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_boottom).getVisibility());
    }

    @Test
    public void secondBackAfterTwoSecondsOnlyWarnsAgain() throws Exception {
        MainActivity main = startApp();
        back(main);
        // Sleeps on the real clock rather than advancing the looper, so more than two seconds
        // truly pass; a toast count of 2 shows the second press only repeated the hint.
        Thread.sleep(2100);
        back(main);
        assertEquals("the hint again", 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedMainScreenHasOneHomeWhoseCommentsCloseWithBack() {
        // Builds the activity directly instead of through startApp, then recreates it as a
        // configuration change would. The test checks that the content container holds one home
        // tab and that its comment view still answers back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(controller.get(), 5);
        MainActivity main = controller.recreate().get();
        assertEquals("one home tab", 1, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
        row(waitForList(main, 5), 0).findViewById(R.id.comment_layout).performClick();
        View menu = main.findViewById(R.id.menu_boottom);
        assertEquals(View.GONE, menu.getVisibility());
        back(main);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(100);
    }

    /** The rotation the requested orientation brings. */
    private static void rotate(String orientation) {
        // The leading "+" applies the orientation on top of the current qualifiers instead of
        // replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
    }
}
