/*
 * Drives the follow tab of the running app against the stub server: the grid of recommended users,
 * the login dialog that a logged-out tap opens, and the follow button that turns the chosen users
 * into an icon row and a video feed. The tests check what the screen shows and the follow counts
 * the server keeps, including a stopped server and a recycled grid cell. Order matters: a uid must
 * exist before the tab opens, and a first tap while logged out only opens the login dialog.
 * openFollowTab and logInThroughDialog are package-visible static helpers; choose only reaches
 * cells currently laid out in the grid.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.tcp.RequestUtil;
import com.valrovo.video.util.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Job 7: the follow tab recommends users; following the chosen ones shows their videos. */
public class FollowTabTest extends AppTestBase {

    @Test
    public void chosenUsersFollowedThenTheirFeedShown() throws Exception {
        // Set before startApp, as in each test here that logs in through the dialog.
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        View tab = openFollowTab(startApp());
        GridView grid = tab.findViewById(R.id.follow_gridView);
        assertTrue(tab.findViewById(R.id.not_follow_layout).isShown());
        // The five recommended users appear in this order; choose later finds them by these nick
        // names.
        assertEquals(Arrays.asList("林小夏", "阿杰", "老王厨房", "跑跑", "米粒"), texts(grid, R.id.nick_name));
        // The first user's count reads 128 before any follow; the server holds 129 for that user
        // once the follow lands.
        assertEquals("128人关注", texts(grid, R.id.follow_num).get(0));
        Button followChosen = tab.findViewById(R.id.my_follow_button);
        // With nobody chosen, the follow button stays disabled.
        assertFalse(followChosen.isEnabled());

        // While logged out this tap only opens the login dialog, so the same user is chosen again
        // once logged in.
        choose(grid, "林小夏");
        logInThroughDialog();
        assertFalse("a tap while logged out chooses nobody", followChosen.isEnabled());
        choose(grid, "林小夏");
        choose(grid, "阿杰");
        assertTrue(followChosen.isEnabled());
        followChosen.performClick();

        ViewGroup icons = tab.findViewById(R.id.user_icon_views);
        View feed = tab.findViewById(R.id.videoListView);
        // Two icons, one for each followed user, plus a non-empty feed mark the end of the follow
        // request and the feed load.
        waitUntil("the followed users' feed", () -> icons.getChildCount() == 2 && !texts(feed, R.id.video_title).isEmpty());
        assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(tab.findViewById(R.id.not_follow_layout).isShown());
        // Each followed user's server count rose by one, e.g. 128 shown before becomes 129 for uid
        // 101.
        assertEquals(129, followNum(server, "101"));
        assertEquals(87, followNum(server, "102"));
        // Only two rows are laid out, while the adapter's data holds all five of the followed
        // users' videos.
        assertEquals(Arrays.asList("吉他弹唱晴天", "夜晚街头钢琴"), texts(feed, R.id.video_title));
        assertEquals(Arrays.asList("吉他弹唱晴天", "夜晚街头钢琴", "猫咪学会开门", "雨天尤克里里小调", "给猫咪唱的摇篮曲"),
                titles(((VideoListView) feed).getVideoListBaseAdapter().getData()));
    }

    @Test
    public void choiceTogglesAndFailedFollowKeepsTheGrid() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        View tab = openFollowTab(startApp());
        GridView grid = tab.findViewById(R.id.follow_gridView);
        Button followChosen = tab.findViewById(R.id.my_follow_button);
        choose(grid, "米粒");
        logInThroughDialog();
        choose(grid, "米粒");
        assertTrue(followChosen.isEnabled());
        // A third tap on the same cell removes the choice, and with no choice left the button
        // turns off again.
        choose(grid, "米粒");
        assertFalse("unchoosing the only choice disables the button", followChosen.isEnabled());

        choose(grid, "米粒");
        // Stopping the server makes the follow request fail; the server object can still be read
        // afterwards, so the count stays checkable.
        server.stop();
        followChosen.performClick();
        waitUntil("the refusal", () -> "关注失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tab.findViewById(R.id.not_follow_layout).isShown());
        assertEquals(0, ((ViewGroup) tab.findViewById(R.id.user_icon_views)).getChildCount());
        // The failed follow leaves the server count for uid 105 unchanged at 310.
        assertEquals(310, followNum(server, "105"));
    }

    @Test
    public void recycledCellShowsItsOwnChoiceAndARecreatedTabFindsTheMenu() throws Exception {
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        View tab = openFollowTab(main);
        GridView grid = tab.findViewById(R.id.follow_gridView);
        choose(grid, "林小夏");
        logInThroughDialog();
        choose(grid, "林小夏");
        View cell = grid.getChildAt(0);
        View button = cell.findViewById(R.id.follow_button_layout);
        // Rebinding the first cell to position 1 reuses its views, so the follow button's
        // "true"/"false" tag must come from the new user, not the old one.
        grid.getAdapter().getView(1, cell, grid);
        assertEquals("阿杰", ((TextView) cell.findViewById(R.id.nick_name)).getText().toString());
        assertEquals("a cell recycled for another user is not chosen", "false", button.getTag());
        button.performClick();
        // The button's tag maps the chosen users, so after choosing both users on one cell view
        // the map has two entries.
        assertEquals(2, ((Map<?, ?>) tab.findViewById(R.id.my_follow_button).getTag()).size());
        // Binding the cell back to position 0 restores "true", since the choice is kept per user
        // rather than per view.
        grid.getAdapter().getView(0, cell, grid);
        assertEquals("true", button.getTag());

        // As the system recreates it: through the no-argument constructor.
        FollowFragment again = new FollowFragment();
        // Added under R.id.content and run through the main looper so the new fragment's views
        // exist before setPlayLocation is called.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content, again).commit();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = main.findViewById(R.id.menu_boottom);
        // Location 1 hides the activity's bottom menu and location 0 shows it again.
        again.setPlayLocation(1);
        assertEquals(View.GONE, menu.getVisibility());
        again.setPlayLocation(0);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    /**
     * Follows a user who has no head image, so the icon row must still get one icon for them.
     */
    @Test
    public void followedUserWithoutHeadImageGetsTheDefaultIcon() throws Exception {
        MainActivity main = startApp();
        // Registration must finish first, because the follow is sent for this app's uid.
        waitUntil("registration", () -> Preference.getUid() > 0);
        JSONObject u9 = new JSONObject(new RequestUtil(7561, 3).send(new JSONObject().put("user_id", "u9").toString()))
                .getJSONObject("login_info");                               // another device, no head image
        // Follows u9 directly through RequestHelper rather than through the grid.
        RequestHelper.userFollow(main, u9.getString("uid"), 0, new Handler());
        // The server's count for u9 going from 0 to 1 shows the follow has been stored.
        waitUntil("the follow", () -> followNum(server, "u9") == 1);
        ViewGroup icons = openFollowTab(main).findViewById(R.id.user_icon_views);
        assertEquals(1, icons.getChildCount());
    }

    /**
     * Turns checked exceptions into an AssertionError so the call can sit inside waitUntil
     * lambdas.
     */
    static int followNum(StubServer server, String uid) {
        try {
            return server.user(uid).getInt("follow_num");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects each video's "title" in data order; a video without one throws from getString.
     */
    static List<String> titles(JSONArray videos) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            out.add(videos.getJSONObject(i).getString("title"));
        }
        return out;
    }

    /** Taps the follow tab and waits for its first load; returns the tab's root view. */
    static View openFollowTab(MainActivity main) {
        // The tab is only tapped once a uid exists.
        waitUntil("registration", () -> Preference.getUid() > 0);
        ((View) main.findViewById(R.id.tabFollow).getParent()).performClick();
        // The tab's views appear only after the tap is handled, so the lookup waits until
        // not_follow_layout exists.
        waitUntil("the follow tab", () -> main.findViewById(R.id.not_follow_layout) != null);
        View tab = (View) main.findViewById(R.id.not_follow_layout).getParent();
        // Loading is done when the loading layout is hidden and either the grid (nobody followed)
        // or the icon row (someone followed) has children.
        waitUntil("the follow tab's load", () -> !tab.findViewById(R.id.loading_layout).isShown()
                && (((GridView) tab.findViewById(R.id.follow_gridView)).getChildCount() > 0
                || ((ViewGroup) tab.findViewById(R.id.user_icon_views)).getChildCount() > 0));
        return tab;
    }

    /** Logs in with the sample account through the login dialog a follow tap opened. */
    static void logInThroughDialog() {
        // The dialog opened by the last tap; a missing one fails the test instead of tapping null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a follow tap while logged out asks to log in", dialog);
        assertTrue(dialog.isShowing());
        // Logs in through the WeChat button; the stored login info checked below shows that the
        // login succeeded.
        dialog.findViewById(R.id.wechat_login).performClick();
        waitUntil("the login", () -> !dialog.isShowing());
        assertFalse(Preference.getLoginInfo().isEmpty());
    }

    /**
     * Searches only the laid-out children, so a user scrolled out of the grid fails with
     * AssertionError.
     */
    private static void choose(GridView grid, String nickName) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (nickName.equals(((TextView) item.findViewById(R.id.nick_name)).getText().toString())) {
                item.findViewById(R.id.follow_button_layout).performClick();
                return;
            }
        }
        throw new AssertionError(nickName + " not in the grid");
    }
}
