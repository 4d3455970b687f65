/*
 * Opens the feedback screen with the intent that MyFragmentTest.openMenuRow returns for row 4,
 * then checks two things: a sent message closes the screen, and a blank or failed send keeps it
 * open.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valrovo.video.ui.FeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 13: feedback from the personal tab. */
public class FeedbackTest extends AppTestBase {

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class,
                MyFragmentTest.openMenuRow(startApp(), 4)).setup().get();
    }

    private static void send(FeedbackActivity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.feedbackEditText)).setText(text);
        feedback.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void feedbackIsSentThenTheScreenCloses() {
        FeedbackActivity feedback = open();
        send(feedback, "播放很流畅");
        // Finishing is the sign that the server's reply arrived; the server then holds one
        // feedback.
        waitUntil("the reply", feedback::isFinishing);
        assertEquals(1, server.feedbackCount());
        assertEquals(feedback.getString(R.string.user_feedback_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedAndAFailedSendStaysOpen() {
        FeedbackActivity feedback = open();
        // Whitespace alone counts as empty; advancing a second confirms that nothing was sent
        // later.
        send(feedback, "   ");
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        advance(1000);
        assertEquals(0, server.feedbackCount());
        assertFalse(feedback.isFinishing());

        // Stopping the server makes the send fail; the screen stays open and keeps the typed text
        // for another try.
        server.stop();
        send(feedback, "还不错");
        waitUntil("the failure", () -> ShadowToast.showedToast("反馈失败，请稍后再试"));
        assertFalse(feedback.isFinishing());
        assertTrue(((EditText) feedback.findViewById(R.id.feedbackEditText)).getText().length() > 0);
    }
}
