package com.valrovo.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.valrovo.video.R;
import com.valrovo.video.util.LoginUtil;

/**
 * The login dialog with the WeChat and QQ buttons. While a login runs the loading view replaces
 * the buttons. The caller's handler gets the result (0 logged in, else failed); the dialog closes
 * on success and shows the buttons again on failure.
 */
public class LoginDialog {
	private Context context;
	private Dialog dialog;
	private Handler callback;
	private View loginTypeLayout;
	private View loginLoadingLayout;
	private LoadRotateView loadRotateView;

	public LoginDialog(Context context) {
		this.context = context;
	}

	public void showLogin(Handler handler) {
		callback = handler;
		dialog = new Dialog(context, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.login_dialog);
		loginTypeLayout = dialog.findViewById(R.id.login_type_layout);
		loginLoadingLayout = dialog.findViewById(R.id.login_loading_layout);
		loadRotateView = (LoadRotateView) dialog.findViewById(R.id.login_loading_animation);
		dialog.findViewById(R.id.wechat_login).setOnClickListener(loginClickListener);
		dialog.findViewById(R.id.qq_login).setOnClickListener(loginClickListener);
		dialog.show();
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setLoading(true);
			// The button's tag ("wechat" or "qq") picks the platform.
			LoginUtil loginUtil = new LoginUtil(context, loginHandler);
			loginUtil.wechatQQLogin(view.getTag().toString());
		}
	};

	private Handler loginHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dialog.dismiss();
			} else {
				setLoading(false);
				Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
			}
			callback.sendEmptyMessage(msg.what);
			super.handleMessage(msg);
		}
	};

	private void setLoading(boolean loading) {
		loginTypeLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		loginLoadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		loadRotateView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}
}
