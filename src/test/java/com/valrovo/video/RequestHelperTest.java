/*
 * Checks RequestHelper's comment rate limit directly, without a screen: a comment sent less than
 * 1200 ms after the last one is refused with a toast and never reaches server, while one sent
 * later goes through. The test first logs in with userLogin, which must return 0, and collects
 * each reply's message code through a Handler on the main looper.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Rules inside RequestHelper that no screen decides: how often a comment may be sent. */
public class RequestHelperTest extends AppTestBase {

    @Test
    public void commentWithin1200msOfTheLastIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.init(app);
        // Reset to 0 through setStatic so that a time left by an earlier test cannot make the
        // first comment count as too soon.
        setStatic(RequestHelper.class, "lastCommentTime", 0L);
        assertEquals(0, RequestHelper.userLogin("wx_rules", "open", "Rules", "", "", "", "1", SHARE_MEDIA.QQ, "t"));
        List<Integer> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        };
        RequestHelper.sendComment(app, 1, "first", handler);
        // Sent right after the first, inside the 1200 ms window, so it is refused with a toast and
        // gets no reply.
        RequestHelper.sendComment(app, 1, "second", handler);
        assertEquals("评论太过频繁，稍后再评论!", ShadowToast.getTextOfLatestToast());
        waitUntil("the first comment's reply", () -> replies.size() == 1);
        // 1300 ms is past the 1200 ms window, so the third comment is accepted.
        Thread.sleep(1300);
        RequestHelper.sendComment(app, 1, "third", handler);
        waitUntil("the third comment's reply", () -> replies.size() == 2);
        assertEquals(List.of(0, 0), replies);
        List<String> sent = new ArrayList<>();
        for (JSONObject c : server.comments(1)) {
            sent.add(c.getString("comment"));
        }
        // server lists the newest comment first, and "second" must not appear at all.
        assertEquals("third", sent.get(0));
        assertEquals("first", sent.get(1));
        assertEquals(-1, sent.indexOf("second"));
    }
}
