package com.valrovo.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.valrovo.video.R;

/**
 * Asks before playing on a mobile network. "Continue" sets isContinue for the rest of the run and
 * sends message 0 to the handler; "cancel" only closes the dialog.
 */
public class NetworkChangeDialog {
	/**
	 * Once set, playback on a mobile network is no longer held. MainActivity clears it on start,
	 * SetActivity toggles it.
	 */
	public static boolean isContinue = false;

	private Dialog dialog;
	private Handler handler;

	public NetworkChangeDialog(Context context, Handler handler) {
		this.handler = handler;
		dialog = new Dialog(context, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.network_change_dialog);
		dialog.findViewById(R.id.continue_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isContinue = true;
				dialog.dismiss();
				NetworkChangeDialog.this.handler.sendEmptyMessage(0);
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void showDialog() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
