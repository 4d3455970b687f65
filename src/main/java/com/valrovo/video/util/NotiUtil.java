/*
 * Posts and cancels status-bar notifications for app downloads, and also formats the current time.
 * Each download method picks an icon and texts from ResStr and funnels into the eight-argument
 * showNotification, which builds the Notification according to the running SDK level. Caller IDs
 * never reach NotificationManager directly. Showing and cancelling both pass them through
 * getNotificationID, so cancelling with the ID used to show works, and showing again with that ID
 * replaces the visible notification.
 */
package com.valrovo.video.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * [通知工具类]
 */
public class NotiUtil {

    private static final String TAG = NotiUtil.class.getName();

    public static final int TYPE_AD_SHOW = 1;
    public static final int TYPE_AD_DOWNLOAD = 2;
    public static final int TYPE_AD_ACTIVED = 3;
    public static final int TYPE_TASK_COMPLETE = 4;
    public static Map<Integer, Notification> notificationMap = new HashMap<Integer, Notification>();


    /**
     * [获取本地当前时间 HH:mm]
     * 
     */
    @SuppressLint("SimpleDateFormat")
    public static String getLocalTimeStr() {
        // A new formatter is made on each call, so no instance is shared between threads; the
        // output uses the default time zone, e.g. 14:05.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        return df.format(System.currentTimeMillis());

    }

    /**
     * [显示通知]
     * 
     * @param context
     * @param notifyID
     *            通知唯一ID
     * @param icon
     *            图标
     * @param tickerTitle
     *            通知栏标题
     * @param title
     *            标题
     * @param content
     *            详细内容
     * @param intent
     *            点击事件
     */
    public static void showNotification(Context context, int notifyID, int icon, String tickerTitle, String title, String content, PendingIntent intent) {
        // Delegates with isSound false, so these notifications get no default sound, vibration or
        // lights.
        showNotification(context, notifyID, icon, tickerTitle, title, content, intent, false);
    }

    /**
     * @param context
     *            上下文环境
     * @param notifyID
     *            通知ID
     * @param icon
     *            图标
     * @param tickerTitle
     *            通知单子标题
     * @param title
     *            标题
     * @param content
     *            内容
     * @param intent
     *            事件
     * @param isSound
     *            是否响铃
     */
    @SuppressLint("NewApi")
    public static void showNotification(Context context, int notifyID, int icon, String tickerTitle, String title, String content, PendingIntent intent, boolean isSound) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n;
        // Builder.build() and the priority field need API 16; older devices take the deprecated
        // constructor plus setLatestEventInfo instead.
        if (Build.VERSION.SDK_INT >= 16) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(tickerTitle);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setSmallIcon(icon);
            n = builder.build();
            n.priority = Notification.PRIORITY_MAX;
        } else {
            n = new Notification(icon, tickerTitle, System.currentTimeMillis());
            n.setLatestEventInfo(context, title, content, intent);
        }
        // Set after both branches because the Builder path never receives the intent, so without
        // this a tap on newer devices would do nothing.
        n.contentIntent = intent;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        if (isSound) {
            // DEFAULT_ALL switches on the default sound, vibration and lights together.
            n.defaults = Notification.DEFAULT_ALL;
        }
        // Posting under the hashed ID means a later call with the same notifyID updates this
        // notification instead of adding a second one.
        nm.notify(getNotificationID(context, notifyID), n);
    }

    /**
     * @Title: showDownNotification
     * @Description: 在状态栏显示通知
     * @param context
     * 
     *            语境
     * @param id
     *            id
     * @param appName
     *            应用名称
     */
    public static void showDownNotification(Context context, int id, String appName) {
        // The tap target here is an empty placeholder Intent with request code 0;
        // showDowningNotification differs only in taking its body text from the caller.
        showNotification(context, id, android.R.drawable.stat_sys_download, ResStr.app_download, appName, ResStr.app_downloading, PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * @Title: showDowningNotification
     * @param context
     *            语境
     * @param id
     *            id
     * @param appName
     *            应用名称
     * @param content
     *            属性值
     * @return: void
     */
    public static void showDowningNotification(Context context, int id, String appName, String content) {
        showNotification(context, id, android.R.drawable.stat_sys_download, ResStr.app_download, appName, content, PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * @Title: showDownFinishNotification
     * @Description: 显示下载完成通知栏
     * @param context
     * @param id
     *            通知id
     * @param filePath
     *            文件路径
     * @param appName
     *            应用名称
     * @return: void
     */
    public static void showDownFinishNotification(Context context, int id, String filePath, String appName) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_VIEW on a file URI with the package-archive MIME type makes a tap hand the
        // downloaded file to the installer.
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(filePath);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Using id as the request code keeps each download's PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes the file data if one with that code already exists.
        PendingIntent pintent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, id, android.R.drawable.stat_sys_download_done, ResStr.download_finish, appName, ResStr.install_alert, pintent);
    }

    /**
     * @Title: showDownErrorNotification
     * @Description: 显示异常通知栏
     * @param context
     * @param id
     *            id
     * @param appName
     *            应用名称
     * @param content
     *            属性值
     * @return: void
     */
    public static void showDownErrorNotification(Context context, int id, String appName, String content) {
        showNotification(context, id, android.R.drawable.stat_sys_download_done, ResStr.app_download, appName, content, PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * [取消Notification]
     * 
     * @param context
     * @param notifyID
     *            通知唯一ID
     */
    public static void cancleNotification(Context context, int notifyID) {
        // A null context is ignored here, whereas showNotification would fail on it.
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This must hash exactly as showNotification does, or the cancel would target a
            // different ID than the one posted.
            notificationManager.cancel(getNotificationID(context, notifyID));
        }
    }


    /**
     * Checksums "packageName-id" with Adler32, so equal caller IDs from different packages map
     * apart; the result is kept non-negative and offset by 100.
     */
    public static int getNotificationID(Context context, int notifiId) {

        String adIdStr = context.getPackageName() + "-" + notifiId;
        Adler32 adler32 = new Adler32();
        adler32.update(adIdStr.getBytes());
        // getValue() is an unsigned 32-bit value held in a long, and the cast keeps its low 32
        // bits, so values of 2^31 or more turn negative: 0xFFFFFF00 becomes -256, then 256 after
        // abs, then 356 after the offset.
        int nId = (int) adler32.getValue();
        if (nId < 0) {
            nId = Math.abs(nId);
        }
        // Adding 100 can overflow near Integer.MAX_VALUE: 2147483600 wraps to -2147483596, which
        // the second abs turns into 2147483596.
        nId += 100;
        if (nId < 0) {
            nId = Math.abs(nId);
        }
        return nId;
    }

}
