package com.valrovo.video.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valrovo.video.tcp.RequestHelper;

import java.util.Map;

/**
 * Signs in through WeChat or QQ: the platform gives the profile, then the profile is sent to the
 * server with RequestHelper.userLogin. The handler gets the result as msg.what: 0 logged in (the
 * login info is then in Preference), 1 failed or cancelled.
 */
public class LoginUtil {
	private Context context;
	private Handler handler;

	public LoginUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * @param tag the login button's tag: "qq" signs in with QQ, "wechat" with WeChat
	 */
	public void wechatQQLogin(String tag) {
		SHARE_MEDIA media = "qq".equals(tag) ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN;
		UMShareAPI.get(context).getPlatformInfo((Activity) context, media, authListener);
	}

	private UMAuthListener authListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
		}

		@Override
		public void onComplete(final SHARE_MEDIA platform, int action, final Map<String, String> data) {
			// userLogin blocks on the network and retries, so it runs off the main thread.
			new Thread() {
				@Override
				public void run() {
					// The platform's uid also serves as the openid.
					int result = RequestHelper.userLogin(data.get("uid"), data.get("uid"),
							data.get("name"), data.get("city"), data.get("province"),
							data.get("iconurl"), data.get("gender"), platform, data.get("accessToken"));
					handler.sendEmptyMessage(result);
				}
			}.start();
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			handler.sendEmptyMessage(1);
		}
	};
}
