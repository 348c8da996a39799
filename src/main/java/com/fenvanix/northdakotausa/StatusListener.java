package com.fenvanix.northdakotausa;

/**
 * Told about every status an AudioCacheMap sets for one of its keys.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
