/*
 * Builds the update prompt from the JSON object given at construction. show() creates a fresh
 * Dialog on each call, fills its text and wires both buttons to dismiss it; the update button
 * first launches a VIEW intent through the same context that hosts the dialog.
 */
package com.valrovo.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.valrovo.video.R;

import org.json.JSONObject;

/**
 * Offers a newer version: shows the server's text ("content"); "update" opens the server's
 * download url ("url") in a viewer, "cancel" closes the dialog.
 */
public class UpdateDialog {
	private Context context;
	private JSONObject app;
	private Dialog dialog;

	public UpdateDialog(Context context, JSONObject app) {
		this.context = context;
		this.app = app;
	}

	public void show() {
		// The dialog is created here rather than in the constructor, so the click listeners
		// dismiss whichever dialog the latest show() built.
		dialog = new Dialog(context, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.update_dialog);
		TextView updateTxt = (TextView) dialog.findViewById(R.id.update_txt);
		updateTxt.setText(app.optString("content"));
		dialog.findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("url")));
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
