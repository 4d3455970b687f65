package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Umeng social SDK's entry point. No platform app is reached; sign-in answers
 * with a tester account kept in a properties file.
 *
 * getPlatformInfo calls onStart, then on the main looper reads the UTF-8 properties file that the
 * system property "umeng.account" names:
 * - property not set: onCancel;
 * - file cannot be read: onError;
 * - else onComplete with the file's entries as the map. The keys are
 *   uid (the platform's user id), name (nick name), gender, iconurl (head image url),
 *   accessToken, city, province.
 * The action passed to the callbacks is always 0. stubs/umeng-account.properties is a sample.
 */
public class UMShareAPI {

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String path = System.getProperty("umeng.account");
                if (path == null) {
                    listener.onCancel(platform, 0);
                    return;
                }
                Properties account = new Properties();
                try {
                    Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
                    try {
                        account.load(reader);
                    } finally {
                        reader.close();
                    }
                } catch (IOException e) {
                    listener.onError(platform, 0, e);
                    return;
                }
                Map<String, String> data = new HashMap<String, String>();
                for (String key : account.stringPropertyNames()) {
                    data.put(key, account.getProperty(key));
                }
                listener.onComplete(platform, 0, data);
            }
        });
    }
}
