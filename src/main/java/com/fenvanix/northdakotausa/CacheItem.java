package com.fenvanix.northdakotausa;

/**
 * One entry of an AudioCacheMap: whether the url's file is on disk, its file name in the cache
 * folder, its state and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh item each time, since callers may change its fields.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
