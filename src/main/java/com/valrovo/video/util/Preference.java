/*
 * Typed getters and setters for the app's saved settings, built on PreferenceHelper's static
 * helpers. Account, channel, share, menu, server and sync-cursor values live in the video_info
 * file, and per-item like flags live in user_data. PreferenceHelper.init must run before any
 * method here, since every call reads through its stored Context. Some keys are built from IDs, so
 * each category or item gets its own entry.
 */
package com.valrovo.video.util;

import java.text.SimpleDateFormat;

/**
 * [app数据在本地保存工具类]
 */
public class Preference extends PreferenceHelper {

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    
    private static final String TAG = Preference.class.getName();

    /**
     * Names of the two preference files; a key written to one is not seen when reading the other.
     */
    private static String BASE_INFO = "video_info";
    private static String USER_DATA = "user_data";

    /** 用户uid **/
    public static int getUid() {
        // Returns 0 until saveUid has stored a value.
        return getInt("uid", BASE_INFO, 0);
    }

    public static void saveUid(int uid) {
        commitInt("uid", BASE_INFO, uid);
    }

    /** 获取登录用户的user id **/
    public static String getLoginUserId() {
        // Defaults to null, not "", so callers must null-check the result.
        return getString("user_id", BASE_INFO, null);
    }

    public static void saveLoginUserId(String userId) {
        commitString("user_id", BASE_INFO, userId);
    }
    
    public static boolean isReg() {
        return getBoolean("isReg", BASE_INFO, false);
    }

    public static void saveReg() {
        // Only ever writes true; nothing in this class clears the flag, so only removeObject on
        // this key resets it.
        commitBoolean("isReg", BASE_INFO, true);
    }

    /** 登录用户的信息 **/
    public static String getLoginInfo() {
        return getString("login_info", BASE_INFO, null);
    }

    public static void saveLoginInfo(String loginInfo) {
        commitString("login_info", BASE_INFO, loginInfo);
    }

    /** 推广渠道 **/
    public static String getChannel() {
        return getString("channel", BASE_INFO, "");
    }

    public static void saveChannel(String channel) {
        commitString("channel", BASE_INFO, channel);
    }

    /** 获取UUID **/
    public static String getUUID() {
        return getString("uuid", BASE_INFO, "");
    }

    public static void saveUUID(String uuid) {
        commitString("uuid", BASE_INFO, uuid);
    }

    /** 分享链接 前缀 **/
    public static String getShareUrlPrefix() {
        return getString("share_url_prefix", BASE_INFO, "http://share.example/share?m=");
    }

    public static void saveShareUrlPrefix(String shareUrlPrefix) {
        commitString("share_url_prefix", BASE_INFO, shareUrlPrefix);
    }
    
    /** 分享的内容信息 **/
    public static String getShareInfo() {
        return getString("share", BASE_INFO, "");
    }

    public static void saveShareInfo(String shareInfo) {
        commitString("share", BASE_INFO, shareInfo);
    }

    
    /** 获取导航栏信息 **/
    public static String getMenusInfo() {
        return getString("menus", BASE_INFO, "");
    }

    public static void saveMenusInfo(String menusInfo) {
        commitString("menus", BASE_INFO, menusInfo);
    }

    /** 保存服务器时间戳，每个分类一个时间戳 **/
    public static void saveServerLastUpdateTime(int categoryId, long lastTime) {
        // One key per category, e.g. categoryId 3 is stored under lastServerUpdateTime_3.
        commitLong("lastServerUpdateTime_" + categoryId, BASE_INFO, lastTime);
    }

    /** 获取服务器时间戳,如果没有设置,默认是0 **/
    public static long getServerLastUpdateTime(int categoryId) {
        return getLong("lastServerUpdateTime_" + categoryId, BASE_INFO, 0);
    }

    /** 保存客户端最后更新时间戳 **/
    public static void saveLastUpdateTime(int videoType, int id, long lastTime) {
        // The key combines both IDs, e.g. videoType 2 and id 15 give lastUpdateTime_2_15, so the
        // same id under different types keeps separate timestamps.
        commitLong("lastUpdateTime_" + videoType + "_" + id, BASE_INFO, lastTime);
    }

    /** 获取客户端最后更新时间戳 **/
    public static long getLastUpdateTime(int videoType, int id) {
        // getLong returns a boxed Long that is unboxed here; because a default of 0 is supplied,
        // it is never null.
        return getLong("lastUpdateTime_" + videoType + "_" + id, BASE_INFO, 0);
    }

    /** 保存客户端最后一条数据的索引 **/
    public static void saveLastGetIndex(int categoryId, int lastGetIndex) {
        commitInt("lastGetIndex_" + categoryId, BASE_INFO, lastGetIndex);
    }

    /** 获取客户端最后一条数据的索引，默认为0 **/
    public static int getLastGetIndex(int categoryId) {
        return getInt("lastGetIndex_" + categoryId, BASE_INFO, 0);
    }
    
    
    
    
    /** 是否已经赞过某个视频 **/
    public static void saveVideoUp(int videoId){
        // Only ever writes true, so a like cannot be undone through this class; videos with no
        // entry read as not liked.
        commitBoolean("video_up_" + videoId, USER_DATA, true);
    }
    
    public static boolean isVideoUp(int videoId){
        return getBoolean("video_up_"+videoId, USER_DATA, false);
    }

    /** 是否已经赞过某个评论 **/
    public static void saveCommentUp(int commentId){
        commitBoolean("comment_up_" + commentId, USER_DATA, true);
    }
    
    public static boolean isCommentUp(int commentId){
        return getBoolean("comment_up_"+commentId, USER_DATA, false);
    }
    
    /** 当前深度链接标签 **/
    public static void saveDeeplink(int deeplink){
        commitInt("deeplink", BASE_INFO, deeplink);
    }
    
    public static int getDeeplink(){
        return getInt("deeplink", BASE_INFO, 0);
        
    }
    
    
    /**获取服务器地址 **/
    public static String getServerUrl(){
        // Starts at the default so that value is still returned if the lookup below throws.
        String server= "video.example";
        try {
            //默认服务器地址
            server = getString("server", BASE_INFO, "video.example");
            // A missing value and a saved empty string both fall back to the default host.
            if(server == null || server.equals("")){
                server = "video.example";
            }
        } catch (Exception e) {
            // This is reached, for example, on a ClassCastException when the server key holds a
            // non-string, or a NullPointerException when init was never called; the default is
            // then returned.
            e.printStackTrace();
        }
        return server;
    }
    
    public static void saveServerUrl(String server){
        commitString("server", BASE_INFO, server);
    }
}
