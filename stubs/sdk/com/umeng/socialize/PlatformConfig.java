package com.umeng.socialize;

/**
 * Stand-in for the Umeng social SDK's platform keys. No platform app is reached here, so the keys
 * are not kept.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
