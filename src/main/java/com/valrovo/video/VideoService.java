package com.valrovo.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by WelcomeActivity. Nothing in the app gives it work, so it only exists and cannot be
 * bound.
 */
public class VideoService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
