package com.tencent.rtmp;

/**
 * Stand-in for the Tencent player SDK's playback settings. The stand-in player caches nothing, so
 * the values are only kept.
 */
public class TXVodPlayConfig {

    private String cacheFolderPath;
    private int maxCacheItems;

    public void setCacheFolderPath(String path) {
        this.cacheFolderPath = path;
    }

    public void setMaxCacheItems(int maxCacheItems) {
        this.maxCacheItems = maxCacheItems;
    }
}
