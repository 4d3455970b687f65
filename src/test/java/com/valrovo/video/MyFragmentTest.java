/*
 * Robolectric tests for the personal tab of MainActivity: logging in with the wechat_login and
 * qq_login buttons, showing a login already kept in Preference, and tapping the six menu rows. The
 * static helpers personalTab and openMenuRow switch to the tab or tap a row, then idle the main
 * looper so the click's posted work finishes before anything is checked. MyVideoTest reuses
 * openMenuRow to get the Intent it builds its screens with. Login state lives in Preference, so a
 * second MainActivity built in the same test sees a login made in the first, and server's user
 * record is checked against it.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.video.ui.FeedbackActivity;
import com.valrovo.video.ui.SetActivity;
import com.valrovo.video.util.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 11: the personal tab, its login and its menu. */
public class MyFragmentTest extends AppTestBase {

    /** Shows the personal tab (main_layout's tab 4) and returns the fragment's root view. */
    static View personalTab(MainActivity main) {
        ((View) main.findViewById(R.id.tabPersonal).getParent()).performClick();
        // Idling runs whatever the tab click posted, so the fragment's views are in place before
        // they are looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        // The list's parent is returned as the fragment's root so callers can reach login_layout,
        // login_info_layout and the list's other siblings.
        return (View) main.findViewById(R.id.personalCenterListView).getParent();
    }

    /** Taps a row of the personal tab's menu and returns the activity it started, if any. */
    static Intent openMenuRow(MainActivity main, int row) {
        ListView list = personalTab(main).findViewById(R.id.personalCenterListView);
        // The row index serves as position and id, and getChildAt(row) matches the position only
        // while the list starts at its first row; the taller h800dp screen in
        // eachMenuRowOpensItsScreen keeps all six rows laid out as children.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's getNextStartedActivity removes the Intent it returns, so each tap is
        // checked on its own; it returns null when the row started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void wechatLoginShowsTheAccountAndIsKept() throws Exception {
        // Set before startApp so the account file it names is already in place when the app comes
        // up.
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        MainActivity main = startApp();
        // The account's uid is compared with this uid below, so the test waits for registration to
        // give a positive uid before logging in.
        waitUntil("registration", () -> Preference.getUid() > 0);
        View tab = personalTab(main);
        View loading = tab.findViewById(R.id.login_loading_layout);
        TextView nick = tab.findViewById(R.id.login_info_layout).findViewById(R.id.nick_name);
        tab.findViewById(R.id.wechat_login).performClick();
        // The loading layout shows right after the click, before any reply, and must be GONE again
        // once the nickname appears.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("the login", () -> nick.isShown());
        assertEquals("Sample Tester", nick.getText().toString());
        assertEquals(main.getString(R.string.default_signature),
                ((TextView) tab.findViewById(R.id.signature)).getText().toString());
        // INVISIBLE rather than GONE, so login_layout keeps its space in the layout.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("stub-openid-1001", Preference.getLoginUserId());
        // The login is kept twice in Preference: the user id on its own and the whole login info
        // as JSON, whose user_id must match.
        assertEquals("stub-openid-1001", new JSONObject(Preference.getLoginInfo()).getString("user_id"));
        JSONObject account = server.user("stub-openid-1001");
        assertEquals("Sample Tester", account.getString("nick_name"));
        assertEquals(Preference.getUid(), account.getInt("uid"));

        // A second MainActivity, with no new login, must read the kept login from Preference and
        // show the same nickname.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab2 = personalTab(again);
        assertEquals("Sample Tester", ((TextView) tab2.findViewById(R.id.login_info_layout)
                .findViewById(R.id.nick_name)).getText().toString());
        assertEquals(View.INVISIBLE, tab2.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void eachMenuRowOpensItsScreen() {
        MainActivity main = startApp();
        // Compared in order, so the row indices 0 to 5 tapped below map to these six titles.
        assertEquals(Arrays.asList("观看历史", "喜好视频", "分享给好友", "给个好评", "意见反馈", "设置"),
                texts(personalTab(main), R.id.item_title));

        Intent history = openMenuRow(main, 0);
        assertEquals(MyVideoActiviy.class.getName(), history.getComponent().getClassName());
        assertEquals("我的观看历史", history.getStringExtra("title"));
        // videoType 1 lists watch history and 2 lists likes, the same type values MyVideoTest
        // passes to DBHelper.getMyVideoList.
        assertEquals(1, history.getIntExtra("videoType", 0));
        Intent likes = openMenuRow(main, 1);
        assertEquals(MyVideoActiviy.class.getName(), likes.getComponent().getClassName());
        assertEquals("我的喜好视频", likes.getStringExtra("title"));
        assertEquals(2, likes.getIntExtra("videoType", 0));

        // The share row starts no activity and shows its result only as a toast, whose text begins
        // with a space.
        assertNull(openMenuRow(main, 2));
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());
        Intent market = openMenuRow(main, 3);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The rating row opens a market details link for the app's own package.
        assertEquals("market://details?id=com.valrovo.video", market.getDataString());
        assertEquals(FeedbackActivity.class.getName(), openMenuRow(main, 4).getComponent().getClassName());
        assertEquals(SetActivity.class.getName(), openMenuRow(main, 5).getComponent().getClassName());
    }

    @Test
    public void storedLoginWithoutHeadImageShowsTheDefaultIcon() {
        MainActivity main = startApp();
        // Saved after startApp but before the tab is first shown, with no head image field in the
        // JSON, which is the case under test.
        Preference.saveLoginInfo("{\"user_id\":\"u1\",\"nick_name\":\"No Icon\"}");
        View tab = personalTab(main);
        assertEquals("No Icon", ((TextView) tab.findViewById(R.id.login_info_layout)
                .findViewById(R.id.nick_name)).getText().toString());
        // getCreatedFromResId names the resource the drawable was loaded from, so only
        // default_user_icon passes.
        assertEquals(R.drawable.default_user_icon, shadowOf(((ImageView) tab.findViewById(R.id.login_info_layout)
                .findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelledLoginKeepsTheLoginButtons() {
        MainActivity main = startApp();
        View tab = personalTab(main);
        tab.findViewById(R.id.qq_login).performClick();
        // Waits for the loading layout to go rather than for a fixed time, since the cancelled
        // login ends on its own schedule.
        waitUntil("the cancelled login to settle",
                () -> tab.findViewById(R.id.login_loading_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.login_info_layout).getVisibility());
        // A cancelled login must leave no login info at all: null, not an empty string.
        assertNull(Preference.getLoginInfo());
    }
}
