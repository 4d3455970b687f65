/*
 * Screen where the user types feedback and sends it. The send button refuses empty text; otherwise
 * the request's outcome comes back to feedbackHandler. That handler either finishes the screen or
 * shows a failure toast and keeps the typed text so the user can send again.
 */
package com.valrovo.video.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.R;
import com.valrovo.video.tcp.RequestHelper;

/**
 * The feedback screen: the text is sent with RequestHelper.userFeedback. Empty text is refused;
 * on success a thank-you toast shows and the screen closes.
 */
public class FeedbackActivity extends Activity {
	private EditText feedbackEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		feedbackEditText = (EditText) findViewById(R.id.feedbackEditText);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding whitespace is stripped, so text of only spaces counts as empty.
				String feedback = feedbackEditText.getText().toString().trim();
				if (feedback.length() == 0) {
					Toast.makeText(FeedbackActivity.this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// userFeedback sends on its own thread and answers on this handler.
				RequestHelper.userFeedback(FeedbackActivity.this, feedback, feedbackHandler);
			}
		});
	}

	/**
	 * Created without a looper while the activity is being constructed, so it answers on the main
	 * thread, where toasts and finish are allowed.
	 */
	private Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(FeedbackActivity.this, R.string.user_feedback_msg, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Any what other than 0 counts as failure; the screen stays open and keeps the
				// text.
				Toast.makeText(FeedbackActivity.this, "反馈失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the analytics session for this screen; onPause closes it, so the two calls must
		// stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
