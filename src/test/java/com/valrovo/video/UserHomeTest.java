/*
 * Covers UserHomeActivity opened from a home row, or from an intent built here with uid, user_id
 * and is_follow extras. open() builds the page and waits until its list shows rows or the
 * load-failure view appears. The tests check the header and video rows, and following and
 * unfollowing through the login dialog against the server's follower count. They also cover
 * sharing, playing a video, a follow the server refuses, and paging and follow state after a
 * redraw. Each test sets the umeng.account property to the stub account file before starting the
 * app.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrovo.video.ui.NetworkChangeDialog;
import com.valrovo.video.util.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 9: a user page opened from a home list row: info, videos, follow, share and playing. */
public class UserHomeTest extends AppTestBase {

    @Test
    public void userPageShowsInfoAndVideosFollowsSharesAndPlays() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        waitUntil("registration", () -> Preference.getUid() > 0);
        View home = main.getWindow().getDecorView();
        waitUntil("the home feed", () -> texts(home, R.id.nick_name).contains("米粒"));
        TagVideoTest.shown(home, R.id.nick_name, "米粒").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The nick name click carries the user's uid, 105, in the intent.
        assertEquals(105, intent.getIntExtra("uid", 0));
        Activity page = open(intent);
        ListView list = page.findViewById(R.id.userVideoListView);
        // Row 0 of the list is a header with the user's nick name and signature.
        assertEquals(Arrays.asList("米粒"), texts(list, R.id.nick_name));
        assertEquals(Arrays.asList("搞笑日常"), texts(list, R.id.signature));
        // The drawn rows give two titles, while the adapter read below holds all three videos.
        assertEquals(Arrays.asList("猫咪偷吃鱼被抓现行", "办公室的尴尬瞬间"), texts(list, R.id.item_title));
        List<String> videos = new ArrayList<>();
        // Index 0 is the header and the footers sit at the end, so the loop reads only the videos.
        for (int i = 1; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            videos.add(((JSONObject) list.getAdapter().getItem(i)).getString("title"));
        }
        assertEquals(Arrays.asList("猫咪偷吃鱼被抓现行", "办公室的尴尬瞬间", "狗狗的迷惑行为"), videos);

        TextView follow = page.findViewById(R.id.follow_button);
        assertEquals("关注", follow.getText().toString());
        // The first tap asks for login; only the tap after logging in follows.
        page.findViewById(R.id.follow_button_layout).performClick();
        FollowTabTest.logInThroughDialog();
        page.findViewById(R.id.follow_button_layout).performClick();
        assertEquals("已关注", follow.getText().toString());
        // Following raises user 105's follower count on the server from 310 to 311, and
        // unfollowing brings it back to 310.
        waitUntil("the follow on the server", () -> FollowTabTest.followNum(server, "105") == 311);
        page.findViewById(R.id.follow_button_layout).performClick();
        assertEquals("关注", follow.getText().toString());
        waitUntil("the unfollow on the server", () -> FollowTabTest.followNum(server, "105") == 310);

        page.findViewById(R.id.share).performClick();
        advance(100);
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());

        // Allows playing on mobile data so no network dialog stops playback.
        NetworkChangeDialog.isContinue = true;
        // Row 1 is the first video, so the player gets video 1's data.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayVideoActiviy.class.getName(), play.getComponent().getClassName());
        assertEquals(1, new JSONObject(play.getStringExtra("videoData")).getInt("video_id"));
        Activity player = Robolectric.buildActivity(PlayVideoActiviy.class, play).setup().get();
        advance(1600);
        SeekBar progress = player.findViewById(R.id.mediacontroller_default_seekbar);
        assertTrue(progress.isShown());
        // After 1600 ms the bar reads 1500 out of the clip's 5000 ms.
        assertEquals(5000, progress.getMax());
        assertEquals(1500, progress.getProgress());
        assertFalse("begun: no loading spinner", player.findViewById(R.id.loading_progress).isShown());
        // The play is reported to the server, raising video 1's play count by one to 1521.
        waitUntil("the play reported", () -> server.video(1).optInt("play_num") == 1521);
    }

    @Test
    public void followingAUserTheServerDoesNotKnowTurnsTheButtonBack() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        startApp();
        waitUntil("registration", () -> Preference.getUid() > 0);
        // The stub server has no user with uid 999.
        Intent intent = new Intent().putExtra("uid", 999).putExtra("user_id", "u999").putExtra("is_follow", 0);
        Activity page = open(intent);
        assertTrue("the page of an unknown user fails to load", page.findViewById(R.id.load_fail_layout).isShown());
        page.findViewById(R.id.follow_button_layout).performClick();
        FollowTabTest.logInThroughDialog();
        page.findViewById(R.id.follow_button_layout).performClick();
        TextView follow = page.findViewById(R.id.follow_button);
        // The button flips to followed at once, before the server answers.
        assertEquals("已关注", follow.getText().toString());
        waitUntil("the refusal", () -> "关注失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", follow.getText().toString());
        // After the refusal, the tag becomes the string "false" and the text goes back as well.
        assertEquals("false", follow.getTag());
    }

    @Test
    public void followStateGivenOrToggledSurvivesARedrawAndNoPageIsAskedTwice() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        startApp();
        waitUntil("registration", () -> Preference.getUid() > 0);
        Intent intent = new Intent().putExtra("uid", 105).putExtra("user_id", "u105");
        // A copy of the intent carries is_follow 1, which leaves the original free for the page
        // built below.
        Activity followed = open(new Intent(intent).putExtra("is_follow", 1));
        assertEquals("已关注", ((TextView) followed.findViewById(R.id.follow_button)).getText().toString());

        // putExtra changes intent itself, so this page gets is_follow 0. Only create() has run at
        // this point, so the first page is still loading.
        ActivityController<UserHomeActivity> built = Robolectric.buildActivity(UserHomeActivity.class, intent.putExtra("is_follow", 0)).create();
        Activity page = built.get();
        ListView list = page.findViewById(R.id.userVideoListView);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(page, "videoOnScrollListener");
        // An idle scroll before the page starts, while its first page loads, must not ask for
        // another page.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        built.start().resume().visible();
        long start = System.currentTimeMillis();
        // The wait runs at least 1.5 s past the start, which gives any second request time to add
        // rows.
        waitUntil("the first page and a moment more", () -> list.getCount() > list.getFooterViewsCount() && System.currentTimeMillis() - start > 1500);
        // Four rows: the header and three videos.
        assertEquals("a stop while the first page loads asks it once", 4, list.getCount() - list.getFooterViewsCount());
        View notMore = ReflectionHelpers.getField(page, "videoListViewFooterNotMore");
        // Another idle scroll after the last page has loaded shows the not-more footer instead of
        // sending a request.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("no page is asked after the last", View.VISIBLE, notMore.getVisibility());

        TextView follow = page.findViewById(R.id.follow_button);
        page.findViewById(R.id.follow_button_layout).performClick();
        FollowTabTest.logInThroughDialog();
        page.findViewById(R.id.follow_button_layout).performClick();
        // Drawing the header row again must leave the button showing the toggled state, not the
        // is_follow 0 from the intent.
        list.getAdapter().getView(0, null, list);
        assertEquals("已关注", follow.getText().toString());
    }

    private Activity open(Intent intent) {
        Activity page = Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.userVideoListView);
        // More than two drawn children means video rows are present beside the header, and the
        // failure layout ends the wait for an unknown user.
        waitUntil("the user page", () -> list.getChildCount() > 2 || page.findViewById(R.id.load_fail_layout).isShown());
        return page;
    }
}
