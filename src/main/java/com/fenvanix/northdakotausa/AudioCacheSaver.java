package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file and reports SAVED or
 * ERROR with FILENAME. Started as a foreground service, so it shows its own notification while
 * it runs; it needs nothing from AudioCacheService but the registry.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater run under, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(name);
        if (cache != null) {
            try {
                cache.save(this, name);
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent broadcast = new Intent("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
