/*
 * Robolectric tests for playing videos inside the home list and for reacting to network changes
 * while a video plays. Each test starts the app, gets the list with HomeFeedTest.waitForList, taps
 * a row's play image, moves the clock with advance and reads the row's seekbar and time labels and
 * its video_surface, whose child count shows whether the player sits in that row. The network
 * helper swaps Robolectric's active NetworkInfo and sends the connectivity broadcast, which drives
 * the mobile-network question dialog and its toasts. Play and completion counts are checked on
 * server, and history in DBHelper's type 1 list.
 */
package com.valrovo.video;

import static com.valrovo.video.HomeFeedTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.MyUserVideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.ui.NetworkChangeDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 3: playing in a list; job 15: network changes during playback. */
public class PlaybackTest extends AppTestBase {

    @Test
    public void playInListAsksOnMobileThenPlaysCompletesReplaysAndGoesFullScreen() throws Exception {
        MainActivity main = startApp();
        VideoListView list = waitForList(main, 5);
        View row = row(list, 0);
        // The app starts on a mobile network, so the tap asks before playing.
        row.findViewById(R.id.play_video_image).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("the network dialog on mobile", ask.isShowing());
        advance(1000);
        // While the question is open nothing plays: no player in video_surface and the play count
        // still 1520 a second later.
        assertEquals("held: no surface in the row", 0, surface(row).getChildCount());
        assertEquals(1520, server.video(1).getInt("play_num"));

        ask.findViewById(R.id.continue_play).performClick();
        // 1600 ms after continuing, the current time reads 00:01 of the 00:05 video.
        advance(1600);
        assertEquals(1, surface(row).getChildCount());
        SeekBar bar = row.findViewById(R.id.mediacontroller_seekbar);
        assertTrue("progress moves", bar.getProgress() > 0);
        assertEquals("00:01", text(row, R.id.mediacontroller_time_current));
        assertEquals("00:05", text(row, R.id.mediacontroller_time_total));
        waitUntil("the play reported", () -> server.video(1).optInt("play_num") == 1521);
        // The play is also written to history, where the first row is video 1.
        assertEquals(1L, history(main).get(0).getVideoId());

        // Four more seconds take the five-second video to its end, so the completion layout shows
        // and one completion is reported.
        advance(4000);
        View completion = row.findViewById(R.id.mediacontroller_completion_layout);
        assertTrue("the completion layout", completion.isShown());
        waitUntil("the completion reported", () -> server.video(1).optInt("complete_num") == 1);
        row.findViewById(R.id.replay).performClick();
        // Replay starts from zero, so 1100 ms later the time reads 00:01 again and the completion
        // layout is hidden.
        advance(1100);
        assertFalse(completion.isShown());
        assertEquals("replayed from the start", "00:01", text(row, R.id.mediacontroller_time_current));

        // Full screen moves the player out of the row, leaving its surface empty, hides the bottom
        // menu and asks for landscape.
        row.findViewById(R.id.full_screen).performClick();
        View menu = main.findViewById(R.id.menu_boottom);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(0, surface(row).getChildCount());
        assertTrue("the player in the full-screen view", main.findViewById(R.id.mediacontroller_default_seekbar).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // go_back undoes all three: the menu shows, the player returns to the same row and the
        // orientation goes back to portrait.
        main.findViewById(R.id.go_back).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("back in the row", 1, surface(row).getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void networkChangesShowMessagesAndHoldPlaybackOnMobile() {
        MainActivity main = startApp();
        View row = row(waitForList(main, 5), 0);
        // On wifi the tap plays at once, with no dialog, and reads 00:01 after 1100 ms.
        network(ConnectivityManager.TYPE_WIFI);
        row.findViewById(R.id.play_video_image).performClick();
        advance(1100);
        assertNull("no question on wifi", ShadowDialog.getLatestDialog());
        assertEquals("00:01", text(row, R.id.mediacontroller_time_current));

        // Switching to mobile while playing shows the mobile_network_msg toast and the question,
        // and playback is held at 00:01 for two seconds until continue_play.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(main.getString(R.string.mobile_network_msg), ShadowToast.getTextOfLatestToast());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        advance(2000);
        assertEquals("held on mobile", "00:01", text(row, R.id.mediacontroller_time_current));
        ask.findViewById(R.id.continue_play).performClick();
        advance(1100);
        // Continuing resumes where it was held, so 1100 ms later the time reads 00:02.
        assertEquals("continued", "00:02", text(row, R.id.mediacontroller_time_current));

        // Type -1 means no network, which shows the disconnection toast.
        network(-1);
        assertEquals(main.getString(R.string.network_disconnection_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldPlaybackResumesOnWifiAndCancelKeepsAsking() {
        MainActivity main = startApp();
        View row = row(waitForList(main, 5), 0);
        View play = row.findViewById(R.id.play_video_image);
        play.performClick();
        // Cancel plays nothing and records no choice, so the next tap asks again.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        advance(1000);
        assertEquals("cancel plays nothing", 0, surface(row).getChildCount());
        play.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("asked again after cancel", ask.isShowing());

        // Wifi arriving while the question is open closes it.
        network(ConnectivityManager.TYPE_WIFI);
        assertFalse("wifi closes the question", ask.isShowing());
        play.performClick();
        advance(1100);
        // Played about a second on wifi, held a second on mobile, then back on wifi: the new
        // question closes and playback resumes with no tap, reaching 00:02 after one more second.
        network(ConnectivityManager.TYPE_MOBILE);
        advance(1000);
        network(ConnectivityManager.TYPE_WIFI);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        advance(1000);
        assertEquals("resumed on wifi without a tap", "00:02", text(row, R.id.mediacontroller_time_current));
    }

    @Test
    public void playingAVideoAgainKeepsOneHistoryRow() {
        MainActivity main = startApp();
        VideoListView list = waitForList(main, 5);
        // Set for all three taps so none of them stops at the question.
        NetworkChangeDialog.isContinue = true;
        int[] rows = {0, 1, 0};
        for (int index : rows) {
            row(list, index).findViewById(R.id.play_video_image).performClick();
            advance(1000);
        }
        // Video 1 started at 1520 and is played twice; video 2 is played once, reaching 981.
        waitUntil("three plays reported", () -> server.video(1).optInt("play_num") == 1522
                && server.video(2).optInt("play_num") == 981);
        List<Long> ids = new ArrayList<>();
        for (MyUserVideoModel m : history(main)) {
            ids.add(m.getVideoId());
        }
        // Sorted because the order of history rows is not checked; two ids mean the replay of
        // video 1 left a single row.
        ids.sort(null);
        assertEquals("[1, 2]", ids.toString());
    }

    @Test
    public void playPauseKeyPausesOnceAndStopKeyNeedsNoPlayer() {
        MainActivity main = startApp();
        View row = row(waitForList(main, 5), 0);
        NetworkChangeDialog.isContinue = true;
        row.findViewById(R.id.play_video_image).performClick();
        advance(1100);
        View controller = row.findViewById(R.id.mediacontroller_play_pause);
        // Climbs from the play/pause button to the MediaController holding it, so key events go to
        // the controller itself.
        while (!(controller instanceof MediaController)) {
            controller = (View) controller.getParent();
        }
        // One full press, down then up, must pause once: 1600 ms later the time still reads 00:01.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        advance(1600);
        assertEquals("paused by one press", "00:01", text(row, R.id.mediacontroller_time_current));

        // A MediaController built with no player attached must still return true for the stop key.
        MediaController inflated = new MediaController(main, (AttributeSet) null);
        assertTrue(inflated.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
    }

    /** Switches the active network (-1: none) and sends the connectivity broadcast. */
    static void network(int type) {
        // A negative type gives a null NetworkInfo, the same as no connection; otherwise a
        // connected network of that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast is what informs the app's receivers of the change; advance(10) then lets
        // them run before the caller checks anything.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(10);
    }

    static View row(VideoListView list, int index) {
        ListView lv = list.findViewById(R.id.video_listView);
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition; an index outside the visible rows gives null.
        return lv.getChildAt(index - lv.getFirstVisiblePosition());
    }

    static ViewGroup surface(View row) {
        return row.findViewById(R.id.video_surface);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<MyUserVideoModel> history(Context context) {
        // Type 1 is watch history.
        return DBHelper.getInstance(context).getMyVideoList(1, 0);
    }
}
