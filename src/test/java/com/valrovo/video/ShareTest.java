/*
 * Checks that each share entry point shows the " 分享成功" toast and, for videos, that the stub
 * server's count rises by one. The entry points are a home row's share button, the completion
 * screen's share button after a clip plays out, a user page's share button and the personal menu's
 * share row. Counts come from the server's favorite_num field, which starts at 12 for video 1.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.valrovo.video.ui.NetworkChangeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 6: sharing a video (list row, completion screen), a user and the app. */
@Config(qualifiers = "w360dp-h1600dp")
public class ShareTest extends AppTestBase {

    @Test
    public void sharingVideoFromRowAndCompletionReportsEachShare() throws Exception {
        MainActivity main = startApp();
        NetworkChangeDialog.isContinue = true;                            // play on mobile data
        View row = PraiseTest.row(main, "猫咪偷吃鱼被抓现行");                    // video 1, shared 12 times
        row.findViewById(R.id.share_layout).performClick();
        // Waiting on the server rather than on the toast confirms that the share was reported and
        // not just shown.
        waitUntil("the share report", () -> shares(1) == 13);
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.play_video_image).performClick();
        advance(6000);                                                    // the 5 s clip ends
        View completion = row.findViewById(R.id.mediacontroller_completion_layout);
        assertTrue(completion.isShown());
        // Counting toasts before the tap proves that the completion share shows exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        completion.findViewById(R.id.share).performClick();
        waitUntil("the second share report", () -> shares(1) == 14);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingUserAndAppShowsSuccess() {
        MainActivity main = startApp();
        PraiseTest.row(main, "猫咪偷吃鱼被抓现行").findViewById(R.id.nick_name).performClick();
        UserHomeActivity user = Robolectric.buildActivity(UserHomeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View share = user.findViewById(R.id.share);
        // The share button's tag is set once the user info loads, so this wait makes the tap act
        // on a loaded page.
        waitUntil("the user info", () -> share.getTag() != null);
        int toasts = ShadowToast.shownToastCount();
        share.performClick();
        advance(10);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());

        ((View) main.findViewById(R.id.tabPersonal).getParent()).performClick();
        advance(10);
        ListView menu = main.findViewById(R.id.personalCenterListView);
        assertEquals("分享给好友", texts(menu.getChildAt(2), R.id.item_title).get(0));
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        advance(10);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server keeps shares in favorite_num, so this reads the share count.
     */
    private int shares(int videoId) {
        return server.video(videoId).optInt("favorite_num");
    }
}
