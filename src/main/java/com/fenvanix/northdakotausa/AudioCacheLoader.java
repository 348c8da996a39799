/*
 * Runs on the IntentService worker thread, one intent at a time, and answers by local broadcast
 * whose action suffix names the outcome.
 */
package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME, registers the map under that name with AudioCacheService and
 * then reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only when load returns, so a missing or unparsable file
            // leaves the registry untouched.
            AudioCacheService.registerCache(name, AudioCacheMap.load(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", name);
        // Only echoed back, defaulting to false when absent; nothing here merges or deletes.
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
