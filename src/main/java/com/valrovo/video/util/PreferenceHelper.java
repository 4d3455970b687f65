/*
 * Thin static wrapper over SharedPreferences. Callers name a key and a preferences file, and each
 * method opens that file in private mode to read or write one typed value. The Context comes from
 * a single init call, so init must come first or every other method throws NullPointerException.
 * Writes use commit(), which saves synchronously and blocks the calling thread until the write
 * finishes.
 */
package com.valrovo.video.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存配置数据的帮助类
 * 
 */
public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";

    /**
     * Shared by all static methods; it stays null until init runs.
     */
    private static Context mContext;

    public static void init(Context context) {
        // Later calls are ignored, so the first context passed is the one kept for the life of the
        // process.
        if (mContext == null) {
            mContext = context;
        }
    }

    public static String getString(String key, String fromFile, String defValue) {
        return mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void commitString(String key, String fromFile, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, String fromFile, boolean defValue) {
        return mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void commitBoolean(String key, String fromFile, boolean value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static int getInt(String key, String fromFile, int defValue) {
        return mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void commitInt(String key, String fromFile, int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    public static Long getLong(String key, String fromFile, long defValue) {
        // Returned as a boxed Long, but since the stored or default value is a primitive it is
        // never null.
        return mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void commitLong(String key, String fromFile, long value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * After removal, reads of this key return the caller's default again.
     */
    public static void removeObject(String key, String fromFile) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /** 客户端的IMEI **/
    public static String getImei() {
        // Kept in its own file, apart from the files Preference uses; returns "1" until saveImei
        // stores a value.
        return mContext.getSharedPreferences("i", Context.MODE_PRIVATE).getString("imei", "1");
    }

    public static void saveImei(String imeiString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("i", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("imei", imeiString);
        editor.commit();
    }
    
}
