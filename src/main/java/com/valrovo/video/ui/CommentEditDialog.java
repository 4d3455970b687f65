/*
 * Opens a full-width input bar at the bottom of the screen, with the keyboard raised, for one
 * video's comment. The constructor only stores the context, video id and handler. Each
 * showEditDialog call builds a new dialog and wires its length cap, counter and send button, so
 * the view fields are set only after that call.
 */
package com.valrovo.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.video.R;
import com.valrovo.video.tcp.RequestHelper;

/**
 * The comment input at the bottom of the screen. maxTxt counts the characters typed ("12/140");
 * an empty comment is refused; a comment is sent with RequestHelper.sendComment, whose result
 * (0 sent) goes to the caller's handler, and the dialog closes.
 */
public class CommentEditDialog {
	private static final int MAX_LENGTH = 140;

	private Context context;
	private int videoId;
	private Handler handler;
	private Dialog dialog;
	private EditText commentEditText;
	private TextView maxTxt;

	public CommentEditDialog(Context context, int videoId, Handler handler) {
		this.context = context;
		this.videoId = videoId;
		this.handler = handler;
	}

	/**
	 * Each call replaces the dialog and view fields, so a dialog from an earlier call no longer
	 * has a reference held here.
	 */
	public void showEditDialog() {
		dialog = new Dialog(context, R.style.FullDialogStyle);
		dialog.setContentView(R.layout.comment_edit_dialog);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		commentEditText = (EditText) dialog.findViewById(R.id.commentEditText);
		maxTxt = (TextView) dialog.findViewById(R.id.maxTxt);
		// The filter stops typing or pasting past 140 characters, so the counter never goes above
		// "140/140".
		commentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter uses the untrimmed length, so three spaces show "3/140" even though
				// sending them is refused.
				setCount(s.length());
			}
		});
		// afterTextChanged fires only on an edit, so the counter is set to "0/140" here for the
		// empty field.
		setCount(0);

		dialog.findViewById(R.id.send_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding whitespace is stripped from the text that is sent, and a comment of
				// only spaces counts as empty.
				String comment = commentEditText.getText().toString().trim();
				if (comment.length() == 0) {
					Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				RequestHelper.sendComment(context, videoId, comment, handler);
				// The dialog closes right after the request is handed off, without waiting for the
				// result.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void setCount(int length) {
		maxTxt.setText(length + "/" + MAX_LENGTH);
	}
}
