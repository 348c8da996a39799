package com.fenvanix.northdakotausa;

import java.io.File;

/**
 * Whether the audio cache can be used. The cache folder counts as available when it exists or
 * can be made, and can be written.
 */
public class CacheSettings {
    public static boolean isAvailable() {
        File dir = new File(AudioCacheMap.getDirectory());
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Cached files are kept and may count as present whenever the folder is usable.
     */
    public static boolean isCacheEnabled() {
        return isAvailable();
    }

    /**
     * Queued downloads may always be started again.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
