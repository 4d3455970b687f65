/*
 * Exercises the comment view opened from a home row against the test server: the data shown,
 * praising a comment once, signing in before the first comment, the load-failure retry and paging.
 * The tall screen qualifier keeps enough rows laid out for texts() and rowWith(), which walk only
 * attached child views, to see the whole list.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.video.tcp.RequestUtil;
import com.valrovo.video.util.Preference;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the comment view opened from a home row: server data, comment praise, sending after login. */
@Config(qualifiers = "w360dp-h1600dp")
public class CommentViewTest extends AppTestBase {

    @Test
    public void commentViewShowsServerDataPraisesAndSendsAfterLogin() throws Exception {
        View comments = openComments(startApp(), "猫咪偷吃鱼被抓现行");       // video 1, 3 comments
        View view = comments.findViewById(R.id.comment_listview);
        // The comments load on a background thread, so the test waits until the three comments of
        // video 1 are drawn before reading anything.
        waitUntil("the comments", () -> texts(view, R.id.comment_txt).size() == 3);
        assertEquals(Arrays.asList("狗狗的迷惑行为", "办公室的尴尬瞬间", "猫咪学会开门", "给猫咪唱的摇篮曲"),
                texts(view, R.id.item_title));
        assertEquals(Arrays.asList("哈哈哈这猫太机灵了", "鱼：我做错了什么", "已转给我家猫看"), texts(view, R.id.comment_txt));
        assertEquals("3", ((TextView) comments.findViewById(R.id.comment_num)).getText().toString());

        View comment = rowWith(view, "哈哈哈这猫太机灵了");                 // comment 1, 5 praises
        // Two taps on the same comment: the count moves from 5 to 6 on the first and stays at 6 on
        // the second, and the server's stored count of 6 shows that one praise reached it.
        for (int tap = 0; tap < 2; tap++) {
            comment.findViewById(R.id.comment_up_layout).performClick();
            assertEquals("6", ((TextView) comment.findViewById(R.id.comment_up_num)).getText().toString());
            waitUntil("the comment praise", () -> Preference.isCommentUp(1));
        }
        assertEquals(6, server.comments(1).get(0).getInt("up_num"));

        // While nobody is logged in, the edit box opens the login dialog rather than the editor.
        comments.findViewById(R.id.comment_edit).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        // The base class clears this property before each test. Setting it here lets the WeChat
        // sign-in complete, whereas the failed-login test leaves it unset.
        System.setProperty("umeng.account", "stubs/umeng-account.properties");
        login.findViewById(R.id.wechat_login).performClick();
        waitUntil("the login", () -> !login.isShowing());

        comments.findViewById(R.id.comment_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertNotSame(login, edit);
        edit.findViewById(R.id.send_icon).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.commentEditText)).setText("想看续集");
        // The counter shows the typed length over the 140 limit: four characters give 4/140.
        assertEquals("4/140", ((TextView) edit.findViewById(R.id.maxTxt)).getText().toString());
        edit.findViewById(R.id.send_icon).performClick();
        assertFalse(edit.isShowing());
        waitUntil("the comment in the list", () -> texts(view, R.id.comment_txt).contains("想看续集"));
        // The sent comment is listed first, under the nick name the signed-in account supplied,
        // and both the server and the header count grow from 3 to 4.
        assertEquals("想看续集", texts(view, R.id.comment_txt).get(0));
        assertEquals("Sample Tester", texts(view, R.id.comment_nick_name).get(0));
        assertEquals(4, server.comments(1).size());
        assertEquals("4", ((TextView) comments.findViewById(R.id.comment_num)).getText().toString());
    }

    @Test
    public void failedLoginLeavesDialogOpenAndNoEditor() {
        View comments = openComments(startApp(), "猫咪偷吃鱼被抓现行");
        comments.findViewById(R.id.comment_edit).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        // The login dialog must stay open with its choices shown, nothing is saved as login info,
        // and a later tap builds a new login dialog instead of reusing this one.
        login.findViewById(R.id.wechat_login).performClick();        // no account: sign-in cancelled
        waitUntil("the failure", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertTrue(login.findViewById(R.id.login_type_layout).isShown());
        assertNull(Preference.getLoginInfo());
        comments.findViewById(R.id.comment_edit).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(login, again);
        assertNotNull(again.findViewById(R.id.wechat_login));
    }

    @Test
    public void failedLoadOffersRetryAndVideoWithoutCommentsSaysSo() {
        MainActivity main = startApp();
        homeList(main, "吉他弹唱晴天");                                      // video 2, no comments
        // The active network is kept so the same one can be put back before the retry.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        View comments = openComments(main, "吉他弹唱晴天");
        View failed = comments.findViewById(R.id.load_fail_layout);
        advance(100);
        assertTrue(failed.isShown());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        failed.performClick();
        View view = comments.findViewById(R.id.comment_listview);
        waitUntil("the retried load", () -> view.isShown());
        assertFalse(failed.isShown());
        // Video 2 has no comments, so the list holds only the four item_title rows and the
        // empty-list prompt.
        assertEquals(4, texts(view, R.id.item_title).size());
        assertEquals(Arrays.asList("还没有评论，快来抢沙发吧！"), texts(view, R.id.not_comment));
    }

    @Test
    public void nextCommentPageFollowsTheCommentsShown() throws Exception {
        MainActivity main = startApp();
        // Sends requests straight to the server through the app's own request class before the
        // view opens: one for user u9, then ten comments on video 1, bringing it from 3 to 13
        // comments.
        new RequestUtil(7561, 3).send(new JSONObject().put("user_id", "u9").toString());  // no head image
        for (int i = 1; i <= 10; i++) {
            new RequestUtil(7561, 5).send(new JSONObject().put("user_id", "u9").put("video_id", 1)
                    .put("comment", "评论" + i).toString());
        }
        View comments = openComments(main, "猫咪偷吃鱼被抓现行");           // video 1, now 13 comments
        ListView view = comments.findViewById(R.id.comment_listview);
        waitUntil("the first page", () -> commentTexts(view).size() == 10);
        // The view's scroll listener is a private field, so it is fetched by reflection and called
        // directly as if a scroll had come to rest.
        Field scroll = CommentView.class.getDeclaredField("commentOnScrollListener");
        scroll.setAccessible(true);
        // The end of the list is brought into view, and the test waits until layout shows it, so
        // the scroll stop happens at the bottom.
        view.setSelection(view.getCount() - 1);                             // the end of the list in view
        waitUntil("the end in view", () -> view.getLastVisiblePosition() == view.getCount() - 1);
        // The second stop comes while the first request for the next page is still out. Matching
        // the server's full list in order shows that it added no duplicate page and left no gap.
        for (int stop = 0; stop < 2; stop++) {                              // the second while the page loads
            ((AbsListView.OnScrollListener) scroll.get(comments)).onScrollStateChanged(view,
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitUntil("the next page", () -> commentTexts(view).size() > 10);
        List<String> expected = new ArrayList<>();
        for (JSONObject c : server.comments(1)) {
            expected.add(c.getString("comment"));
        }
        assertEquals(expected, commentTexts(view));
    }

    /** The comments the list holds, in order. */
    private static List<String> commentTexts(ListView view) {
        // Reads adapter items rather than child views, so rows scrolled off screen are counted;
        // only items whose data_type is 2 are taken as comments.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            JSONObject item = (JSONObject) view.getItemAtPosition(i);
            if (item != null && item.optInt("data_type") == 2) {
                out.add(item.optString("comment"));
            }
        }
        return out;
    }

    /** Opens the comment view from the home row with this title. */
    private static View openComments(MainActivity main, String title) {
        rowWith(homeList(main, title), title).findViewById(R.id.comment_layout).performClick();
        View view = main.findViewById(R.id.comment_listview);
        while (!(view instanceof CommentView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View homeList(MainActivity main, String title) {
        View root = main.getWindow().getDecorView();
        waitUntil("the home feed", () -> texts(root, R.id.video_title).contains(title));
        return root.findViewById(R.id.video_listView);
    }

    /** The list's row that shows this text. */
    private static View rowWith(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // Matches a video title or a comment text, so the same helper finds rows in both the
            // home feed and the comment list.
            if (texts(row, R.id.video_title).contains(text) || texts(row, R.id.comment_txt).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
