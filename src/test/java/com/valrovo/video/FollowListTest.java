/*
 * Drives FollowListActivity, opened for a result from the follow tab, against the test server. It
 * covers following and unfollowing with the count updated at once and confirmed on the server,
 * rolling back on failure, paging, and the result code that makes the tab reload. Each test sets
 * the account property so the login that FollowTabTest.logInThroughDialog works through succeeds.
 * The follow button's tag holds the row's state as the string true or false.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 8: the follow list, recommended users and my follows, opened from the follow tab. */
public class FollowListTest extends AppTestBase {

    @Test
    public void followUnfollowWithCountsThenMyFollowsOpenAUserPage() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        View tab = FollowTabTest.openFollowTab(main);
        tab.findViewById(R.id.find_follow_layout).performClick();
        IntentForResult recommend = shadowOf(main).getNextStartedActivityForResult();
        Activity list = open(recommend.intent);
        assertEquals("推荐关注", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("林小夏", "阿杰", "老王厨房", "跑跑"),
                texts(list.findViewById(R.id.follow_list_view), R.id.nick_name).subList(0, 4));

        View row = row(list, "林小夏");
        assertEquals("128人关注", count(row));
        // The first tap while logged out only brings up the login; the count stays at 128.
        tap(row);
        FollowTabTest.logInThroughDialog();
        assertEquals("a tap while logged out follows nobody", "128人关注", count(row));

        // Each tap changes the shown count at once, 128 to 129 and back, and the test then waits
        // until the server's count for user 101 agrees.
        tap(row);
        assertEquals("129人关注", count(row));
        assertEquals("已关注林小夏", ShadowToast.getTextOfLatestToast());
        waitUntil("the follow on the server", () -> FollowTabTest.followNum(server, "101") == 129);
        tap(row);
        assertEquals("128人关注", count(row));
        waitUntil("the unfollow on the server", () -> FollowTabTest.followNum(server, "101") == 128);
        tap(row);
        waitUntil("the follow again", () -> FollowTabTest.followNum(server, "101") == 129);

        // Back after a change finishes with result code 1. Feeding that result to the main screen
        // makes the follow tab reload and show one followed user's icon.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        assertEquals(1, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(recommend.intent, shadowOf(list).getResultCode(), null);
        ViewGroup icons = tab.findViewById(R.id.user_icon_views);
        waitUntil("the follow tab's reload", () -> icons.getChildCount() == 1);

        // My follows lists only the user followed here, with a signature in place of a follower
        // count.
        tab.findViewById(R.id.more_follow).performClick();
        Activity mine = open(shadowOf(main).getNextStartedActivityForResult().intent);
        ListView myList = mine.findViewById(R.id.follow_list_view);
        assertEquals("我的关注", ((TextView) mine.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("林小夏"), texts(myList, R.id.nick_name));
        assertEquals(Arrays.asList("每天一只猫"), texts(myList, R.id.signature));
        assertTrue(texts(myList, R.id.follow_num).isEmpty());

        // A row click opens that user's page, passing the numeric id, the string id and the follow
        // flag as extras.
        myList.performItemClick(myList.getChildAt(0), 0, 0);
        Intent userPage = shadowOf(mine).getNextStartedActivity();
        assertEquals(UserHomeActivity.class.getName(), userPage.getComponent().getClassName());
        assertEquals(101, userPage.getIntExtra("uid", 0));
        assertEquals("u101", userPage.getStringExtra("user_id"));
        assertEquals(1, userPage.getIntExtra("is_follow", 0));
    }

    @Test
    public void failedFollowAndUnfollowTurnTheRowAndCountBack() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        FollowTabTest.openFollowTab(main).findViewById(R.id.find_follow_layout).performClick();
        Activity list = open(shadowOf(main).getNextStartedActivityForResult().intent);
        View followed = row(list, "林小夏");
        View other = row(list, "阿杰");
        tap(followed);
        FollowTabTest.logInThroughDialog();
        tap(followed);
        waitUntil("the follow on the server", () -> FollowTabTest.followNum(server, "101") == 129);

        // With the server stopped, the unfollow fails and the row returns to followed: count 129
        // and tag true.
        server.stop();
        tap(followed);
        waitUntil("the refused unfollow", () -> "取消关注失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("129人关注", count(followed));
        assertEquals("true", followed.findViewById(R.id.follow_button_layout).getTag());

        // A failed follow likewise leaves the other row at 86 and unfollowed, and the server's
        // count unchanged.
        tap(other);
        waitUntil("the refused follow", () -> "关注失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("86人关注", count(other));
        assertEquals("false", other.findViewById(R.id.follow_button_layout).getTag());
        assertEquals(86, FollowTabTest.followNum(server, "102"));
    }

    @Test
    public void rowsKeepTheirFollowStateNoPageIsAskedTwiceAndTheBackImageReturnsTheChange() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        FollowTabTest.openFollowTab(main).findViewById(R.id.find_follow_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only create() runs here, so the scroll stop below reaches the listener before the
        // activity starts; the first page must still be asked for only once.
        ActivityController<FollowListActivity> built = Robolectric.buildActivity(FollowListActivity.class, intent).create();
        FollowListActivity list = built.get();
        ListView rows = list.findViewById(R.id.follow_list_view);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "onScrollListener");
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        built.start().resume().visible();
        long start = System.currentTimeMillis();
        // Waits 1.5 s beyond the first rows so that a second request, if one were made, would have
        // time to add rows; five rows means one page.
        waitUntil("the first page and a moment more", () -> rows.getCount() > rows.getFooterViewsCount() && System.currentTimeMillis() - start > 1500);
        assertEquals("a stop while the first page loads asks it once", 5, rows.getCount() - rows.getFooterViewsCount());
        View notMore = ReflectionHelpers.getField(list, "videoListViewFooterNotMore");
        // Another stop after the last page shows the no-more footer instead of asking for more.
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("no page is asked after the last", View.VISIBLE, notMore.getVisibility());

        tap(row(list, "林小夏"));
        FollowTabTest.logInThroughDialog();
        tap(row(list, "林小夏"));
        // The activity's private resultCode turns to 1 once a follow succeeds.
        waitUntil("the follow", () -> (int) ReflectionHelpers.getField(list, "resultCode") == 1);
        // A row built fresh from the adapter must show the follow, proving that the state lives in
        // the list data and not only in the old row view.
        View redrawn = rows.getAdapter().getView(0, null, rows);
        assertEquals("129人关注", count(redrawn));
        assertEquals("true", redrawn.findViewById(R.id.follow_button_layout).getTag());
        tap(redrawn);
        waitUntil("the unfollow on the server", () -> FollowTabTest.followNum(server, "101") == 128);

        // The back image also returns result code 1 after the changes.
        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
        assertEquals(1, shadowOf(list).getResultCode());
    }

    private Activity open(Intent intent) {
        assertEquals(FollowListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(FollowListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.follow_list_view);
        // More than two children, or the failure layout shown, means the load has finished either
        // way.
        waitUntil("the follow list", () -> rows.getChildCount() > 2 || list.findViewById(R.id.load_fail_layout).isShown());
        return list;
    }

    private static void tap(View row) {
        row.findViewById(R.id.follow_button_layout).performClick();
    }

    private static String count(View row) {
        return ((TextView) row.findViewById(R.id.follow_num)).getText().toString();
    }

    private static View row(Activity list, String nickName) {
        ListView rows = list.findViewById(R.id.follow_list_view);
        // Only attached rows are searched; views without a nick_name text are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.nick_name);
            if (name != null && nickName.equals(name.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(nickName + " not listed");
    }
}
