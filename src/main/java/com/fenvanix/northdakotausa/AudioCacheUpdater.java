package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with the file PATH names, in the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the file, else a new one) and writes that file.
 * Reports SAVED with the incoming extras, so the autoplay ones come back, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvanix.northdakotausa.extra.KEY");
        String path = intent.getStringExtra("com.fenvanix.northdakotausa.extra.PATH");
        Intent broadcast = new Intent("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, name);
            broadcast.putExtras(intent);
        } catch (Exception e) {
            broadcast.setAction("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.fenvanix.northdakotausa.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
