/*
 * Asks the server for app configuration only when the network is connected, and handles the reply
 * on checkHandler. The handler forwards the reply object to an optional caller handler, caches the
 * update info in the static appVersionInfo, and saves share, menu and server URL values in
 * Preference. checkVersion later reads the cached info and shows an UpdateDialog when the server's
 * version code is higher than the installed one, so it only has an effect once a reply has
 * arrived.
 */
package com.valrovo.video.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.UpdateDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionUtil {
	private Context context;
	private Handler handler;
	/**
	 * Static, so it is shared by all instances; it stays null until a reply containing "app"
	 * arrives.
	 */
	public static JSONObject appVersionInfo = null;
	
	public void check(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		
		// When offline no request is sent, so neither handler ever runs for this call.
		if (AndroidUtil.isNetworkConnected(context)) {
			RequestHelper.checkAppVersion(context, checkHandler);
		}
	}
	
	public void check(Context context) {
		check(context, null);
	}
	
	/**
	 * Given to RequestHelper as the reply handler; each reply's obj is read as a JSONObject.
	 */
	Handler checkHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// A new Message is built because the one received is still being dispatched and cannot
			// be sent again.
			Message forwardMsg = new Message();
			forwardMsg.obj = msg.obj;
			if (handler != null) {
				handler.sendMessage(forwardMsg);
			}
			
			if(msg.obj!=null){
				JSONObject json = (JSONObject)msg.obj;
				try {
					// isNull is true for both missing keys and JSON null, so an absent section
					// keeps its earlier value.
					if (!json.isNull("app")) {
						appVersionInfo = json.getJSONObject("app");
					}
					
					if (!json.isNull("share")) {
						Preference.saveShareInfo(json.getJSONObject("share").toString());
					}
					
					if (!json.isNull("menus")) {
						Preference.saveMenusInfo(json.getJSONObject("menus").toString());
					}
					
					if (!json.isNull("server")) {
						Preference.saveServerUrl(json.getString("server"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Returns true whenever update info is cached, even if no dialog appears because the version
	 * is not newer.
	 */
	public boolean checkVersion(Context context) {
		boolean res = false;
		if (appVersionInfo != null) {
			showAppVersionUpdate(context);
			res = true;
		}
		return res;
	}
	
	private void showAppVersionUpdate(Context context) {
		int newVersionCode = 0;
		try {
			// A missing versionCode leaves 0, which never exceeds an installed code, so no dialog
			// is shown.
			newVersionCode = appVersionInfo.getInt("versionCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (newVersionCode > AndroidUtil.getAppVersionCode(context, context.getPackageName())) {
			UpdateDialog updateDialog = new UpdateDialog(context, appVersionInfo);
			updateDialog.show();
		}
	}

	

}
