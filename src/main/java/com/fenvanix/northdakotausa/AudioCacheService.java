/*
 * Keeps one active AudioCacheMap of URL-keyed audio entries and coordinates work done by other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * named cache files, and AudioCacheUpdater records downloads that belong to a cache file other
 * than the current one. Clients reach it through start intents handled in onStartCommand, or
 * through the binder that exposes the AudioCacheController methods. Results come back as local
 * broadcasts to four inner receivers. These update item status, the pending-download set and the
 * active-download counter, then rebroadcast AudioCache.* events. Every status change stamps
 * lastChangeTime, and each finished save records the change time it covered, so hasUnsavedChanges
 * can tell when a save is due. A foreground notification stays up while activeCount is above zero;
 * when it drops to zero the current cache is saved and the foreground state is dropped.
 */
package com.fenvanix.northdakotausa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Assigned in onCreate; every broadcast helper below goes through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaving will not start
     * a second save for the same name, and the saver receiver clears it when SAVED, CANCELLED or
     * ERROR arrives for that name.
     */
    private String savingFile;
    /**
     * Name of the cache file loadFile last asked the loader to read, or "" when no such load is
     * outstanding; a repeat request for the same name is ignored until a loader broadcast clears
     * it.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends; the saver receiver loads it and clears it on
     * SAVED, CANCELLED or ERROR, and loadFile clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Wall-clock milliseconds of the latest status change or merge into the active map; compared
     * with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copy of lastChangeTime taken when the current save started. SAVED copies it into
     * lastSaveTime, so changes stamped while the save was running still count as unsaved.
     */
    private long savingChangeTime;

    /**
     * Number of downloads holding the foreground notification: incremented by startDownload and
     * decremented when a counted download ends; every decrement clamps it at zero, and reaching
     * zero saves and leaves the foreground.
     */
    private int activeCount;
    /**
     * Built once and reused, so progress updates rewrite the same notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional extra listener that statusListener forwards every status change to; null means
     * none.
     */
    private StatusListener listener;

    /**
     * Process-wide registry of cache maps keyed by file name. It is static, so entries outlive a
     * single service instance. It is created on first registration, and it is a ConcurrentHashMap
     * because other components may read it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the active map belongs to; "" until setCurrentFile is first called with a
     * name.
     */
    private String currentFile = "";

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values with a NullPointerException.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(name, cache);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }

        return null;
    }

    /**
     * Given to every map this service activates. A successful delete becomes a DELETED broadcast,
     * and a failed one becomes an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set here;
     * statusListener is declared below and is attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Stamps lastChangeTime before rebroadcasting, which is what makes hasUnsavedChanges true
     * after any status change.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Does nothing when nothing changed since the last completed save; with an empty currentFile,
     * startSaving ignores the request.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Writes a boolean under "notfound_" plus the name into private preferences named after this
     * class. loadCache reads the same file and key prefix, so the two must change together. Null
     * or empty names are skipped.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the file name. The change stamp is taken at this moment; see savingChangeTime. A second
     * request while the same name is still saving is dropped, and a different name replaces
     * savingFile.
     */
    private void startSaving(String name, AudioCacheMap items) {
        if (name != null && name.length() > 0 && items != null) {
            if (!name.equals(savingFile)) {
                Intent cacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(name, items);
                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", name);
                savingChangeTime = lastChangeTime;
                savingFile = name;
                ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map with this service's callbacks is
     * registered and filled by loadFile. Otherwise the registered map gets the callbacks and
     * becomes active. When global is true, merge is first called on it with the outgoing map.
     * Either way currentFile ends up equal to name.
     */
    private void switchCache(String name, boolean global) {
        AudioCacheMap newCache = getCache(name);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCache(name, cache);
            loadFile(name);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            if (global && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = name;
    }

    /**
     * Both stamps come from System.currentTimeMillis(); SAVED sets lastSaveTime to the last change
     * the save started with. Example: a status change at 1000, then a save that ends at 1200, give
     * false; a further change at 1100 or 1300 gives true again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Used on the early exits of startDownload; the receivers repeat the same decrement, clamp,
     * save and stop steps inline.
     */
    private void releaseForeground() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * The "audio_cache" channel used here is created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps frequent progress updates from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keeps the part after the last '/', or after the last '\\' only when there is no '/'.
     * Examples: "/a/b/song.mp3" gives "song.mp3", "c:\\x\\t.mp3" gives "t.mp3", "a\\b/c" gives
     * "c", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        if (separator >= 0) {
            path = path.substring(separator + 1);
        }

        return path;
    }


    /**
     * Saves the active map under any given name, not only currentFile.
     */
    private void saveCache(String name) {
        startSaving(name, cache);
    }

    /**
     * URLs with a download this service started or saw start. It is set back to null once empty,
     * so each reader below checks for null first.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Generic error with an empty FILE and no message; listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Skips a name that is already loading. Clearing pendingFile here stops the saver receiver
     * from starting the same load a second time.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingFile)) {
                Intent cacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", name);
                loadingFile = name;
                startService(cacheIntent);
                if (name.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges it into the active map and deletes that file. The name must be non-null. A file
     * flagged by markNotFound, or the current file, is not requested. loadingFile is not set,
     * since merge results are matched by the flag and not by name.
     */
    public void loadCache(String name) {
        if (name.length() > 0) {
            String key = name;
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    // notFound holds the notfound_ flag written by markNotFound, so true means the
                    // file is known to be gone.
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !name.equals(currentFile)) {
                Intent cacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", name);
                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE", true);
                startService(cacheIntent);
            }
        }
    }

    /**
     * The name must be non-null; an empty name does nothing and the same name returns early. With
     * a current file set, the outgoing map is registered and saved under its old name, then the
     * new map is activated without merging. With no current file yet, switchCache merges, so
     * entries gathered before any file was chosen are passed to merge. If cache is null, the
     * method falls through to a switch without merging.
     */
    public void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(name, true);
                    return;
                }
            }

            switchCache(name, false);
        }
    }

    final boolean isPending(String url) {
        return pendingDownloads != null
                && url != null
                && pendingDownloads.contains(url);
    }

    /**
     * Used by the updater receiver once a download for another cache file has been recorded.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A URL already pending returns true without touching the counter. Otherwise activeCount goes
     * up and the foreground starts before any check, so each exit that starts no download calls
     * releaseForeground. Queued downloads keep their count until a DOWNLOADED, CANCELLED or ERROR
     * broadcast for them arrives. Returns false when there is no map, the URL is null or empty, or
     * CacheSettings reports that storage is unavailable.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent intentOnDownloaded) {
        if (isPending(url)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        activeCount++;
        // Uses the same notification id as the progress updates, so they replace this notification
        // rather than adding one.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && url != null && url.length() > 0) {
            // With overwrite false, a recorded entry whose file still exists is answered at once
            // with ALREADY_IN_CACHE; a recorded entry whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && cache.isInCache(url)) {
                String targetPath = cache.getFilePath(url);
                if (new File(targetPath).exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url);
                    broadcast.putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", targetPath);
                    broadcastManager.sendBroadcast(broadcast);
                    releaseForeground();
                    return true;
                }
            }

            if (CacheSettings.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                File targetDir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                targetDir.mkdirs();

                // The file name must be stored in the map before getFilePath is called below,
                // since the target path is read back from the map.
                String fileName = cache.createFileName(url);
                cache.setFileName(url, fileName);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url);
                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", cache.getFilePath(url));

                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", autoPlay);
                // Tags the download with the file that is current now. The receiver compares this
                // tag with currentFile when results arrive, so a file switch in between sends the
                // result on to AudioCacheUpdater.
                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentOnDownloaded != null) {
                    downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", intentOnDownloaded);
                }
                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fenvanix.northdakotausa.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(downloadIntent);
                // Added only after the downloader is started; the receiver adds it again when
                // DOWNLOADING arrives.
                addPendingDownload(url);

                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Acts only on items in the QUEUED or DOWNLOADING state; anything else is ignored. The status
     * change and the counter release come later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.fenvanix.northdakotausa.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url);
                cancelIntent.putExtra("com.fenvanix.northdakotausa.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.fenvanix.northdakotausa.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries the URL or file name the message concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns true whenever the URL is in the active map, even when its path is empty, and false
     * when there is no map, the URL is empty, storage is unavailable or the URL is not cached. An
     * existing file is deleted on a FileDeleteTask; the map is reset and DELETED is broadcast only
     * after success. A file already missing is reset at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache != null && url != null && url.length() > 0 && CacheSettings.isAvailable()) {
            if (cache.isInCache(url)) {
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(url, false);
                                    cache.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);

                        return true;
                    } else {
                        cache.setDownloaded(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy the map is null, so callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * This and the delegates below fall back to false, "" or no action when the map is null, which
     * happens after onDestroy.
     */
    public final boolean contains(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    public final boolean isInCache(String url) {
        if (cache != null) {
            return cache.isInCache(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(file, downloaded);
        }
    }

    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    /**
     * status must be non-null, since name() is called on it.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.STATUS", status.name());
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    public AudioCacheService() {
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started. For
     * SAVE_CACHE and LOAD_CACHE a missing name falls back to currentFile, and if that is empty
     * too, the called method ignores the request. START_NOT_STICKY means a killed service is not
     * restarted to redeliver intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.START")) {

        } else if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // without it, the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(name);
            }
        } else if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // Uses loadFile, not loadCache, so the result replaces the active map only when it is
            // for currentFile.
            loadFile(name);
        } else if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
            PendingIntent intentOnDownloaded = intent.getParcelableExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, intentOnDownloaded);
        } else if (action.equals("com.fenvanix.northdakotausa.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that hands this service to the client as an
        // AudioCacheController.
        return new ServiceBinder<AudioCacheController>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    /**
     * Creates the low-importance notification channel on Android O and later: no lights, vibration
     * or badge, and hidden on the lock screen. Ensures a usable map, then registers the four
     * receivers on the local broadcast manager. Registering a receiver also resets the matching
     * in-flight name.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY map is replaced before the listener is
        // attached, so the listener is never set on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.fenvanix.northdakotausa.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.fenvanix.northdakotausa.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.fenvanix.northdakotausa.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.fenvanix.northdakotausa.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.fenvanix.northdakotausa.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, savedFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no late broadcast touches the map while it is detached.
     * saveCurrentCache registers the map in the static registry before the saver starts, so the
     * saver can still reach it after cache becomes null here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Each action is applied only when the download was tagged with the current file or its URL is
     * in the active map. Example: a download started while currentFile was "a" that finishes after
     * a switch to "b" gives currentFileOrigin false, and it is applied only if "b"'s map also
     * holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentCacheFile = intent.getStringExtra("com.fenvanix.northdakotausa.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileOrigin = (intentCacheFile != null && intentCacheFile.equals(currentFile));

            if ("com.fenvanix.northdakotausa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFileOrigin || cache.contains(url)) {
                        String path = intent.getStringExtra("com.fenvanix.northdakotausa.extra.TO_PATH");

                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending so that its later DOWNLOADED, CANCELLED or ERROR
                        // is counted as this service's download; activeCount is not raised here.
                        addPendingDownload(url);

                        broadcastManager.sendBroadcast(new Intent("com.fenvanix.northdakotausa.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url)
                                .putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", path));
                    }
                }
            } else if ("com.fenvanix.northdakotausa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (currentFileOrigin || cache.contains(url)) {
                        String path = intent.getStringExtra("com.fenvanix.northdakotausa.extra.TO_PATH");

                        // Both the downloaded flag and the status are set; the status change also
                        // stamps lastChangeTime, so the next save writes this result.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // If autoplay intent...
                        boolean autoPlay = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent intentOnDownloaded = intent.getParcelableExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT");
                            if (intentOnDownloaded != null) {
                                try {
                                    intentOnDownloaded.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // ...finish autoplay

                        boolean isCurrentDownload = currentFileOrigin || (isPending(url));
                        // The current-download check above must run before this removal, because
                        // isPending is false once the URL is removed.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastManager.sendBroadcast(new Intent("com.fenvanix.northdakotausa.AudioCache.broadcast.DOWNLOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", url)
                                .putExtra("com.fenvanix.northdakotausa.extra.TO_PATH", path));

                        // Only counted downloads release the counter, so results for URLs this
                        // service never started leave the foreground count alone.
                        if (isCurrentDownload) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads started for another cache file are recorded by the updater service
                    if (!currentFileOrigin) {
                        // This runs even when the URL was also applied to the active map above, so
                        // such a download is recorded in both places.
                        String path = intent.getStringExtra("com.fenvanix.northdakotausa.extra.TO_PATH");

                        if (intentCacheFile != null && !intentCacheFile.isEmpty() &&
                                url != null && !url.isEmpty() && path != null && !path.isEmpty() ) {
                            Intent updateCache = new Intent("com.fenvanix.northdakotausa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, so the
                                // updater also receives the autoplay flag, its PendingIntent and
                                // the timestamp.
                                updateCache.putExtras(intent.getExtras());
                            }
                            updateCache.putExtra("com.fenvanix.northdakotausa.extra.AUDIO_CACHE_FILENAME", intentCacheFile);
                            updateCache.putExtra("com.fenvanix.northdakotausa.extra.KEY", url);
                            updateCache.putExtra("com.fenvanix.northdakotausa.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                        }
                    }
                }
            } else if ("com.fenvanix.northdakotausa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFileOrigin || cache.contains(url)) {
                        // Missing extras default to 0; total and progress both 0 with
                        // indeterminate false makes Android show no progress bar. Both values are
                        // narrowed to int for setProgress.
                        long progress = intent.getLongExtra("com.fenvanix.northdakotausa.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fenvanix.northdakotausa.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.fenvanix.northdakotausa.extra.TO_PATH");
                        String fileName = filePath != null ? fileNameOf(filePath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress,false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fenvanix.northdakotausa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFileOrigin || cache.contains(url)) {
                        // Only a counted download releases the counter; status is set for any
                        // matching URL.
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        if (currentFileOrigin || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.northdakotausa.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFileOrigin || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        // With no message from the downloader, the generic error with an empty
                        // FILE is sent instead.
                        String message = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILE", url);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (currentFileOrigin || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores any broadcast whose FILENAME differs from savingFile, so a stale save result cannot
     * clear a newer one. All three outcomes start the queued pendingFile load once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Example: a save starts with lastChangeTime 1000, so savingChangeTime is
                    // 1000; a change at 1100 arrives during the save. SAVED sets lastSaveTime to
                    // 1000, and 1100 > 1000 keeps the cache marked unsaved.
                    lastSaveTime = savingChangeTime;
                    broadcastSaved(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // CANCELLED and ERROR leave lastSaveTime unchanged, so the changes stay
                    // unsaved and the next saveCurrentCache tries again.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvanix.northdakotausa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcasts carrying MERGE_AND_DELETE answer loadCache; the rest answer loadFile and are
     * matched against loadingFile or currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map must be registered under the loaded file's name; if
                            // none is found, nothing changes and no LOADED is sent.
                            AudioCacheMap loadedCache = getCache(file);
                            if (loadedCache != null) {
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                // The merged map becomes active and is registered under
                                // currentFile, so the next save writes it under the current name.
                                registerCache(currentFile, cache);
                                File deletedFile = getFileStreamPath(file);
                                String deletedPath = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(deletedPath);
                                }
                                // The source file is deleted and flagged, and its registry entry
                                // removed, so loadCache never requests it again.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                // Marks the merged map as changed, so the next saveCurrentCache
                                // writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // file equals currentFile here, so this picks up the map registered under
                        // it and merges the active map into the call. If none is registered,
                        // switchCache creates an empty map and calls loadFile, which skips the
                        // name while loadingFile still holds it.
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");
                // Only the outstanding load's cancellation is reported; others are ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete){
                    // A missing merge source is flagged so loadCache skips it from now on; no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, file);
                }
                else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.fenvanix.northdakotausa.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are not reported and leave no flag, so a
                // later loadCache may try the file again.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of recording a download for another cache file. On SAVED, autoplay runs
     * first, then DOWNLOADED is broadcast. Only URLs still pending release a foreground slot;
     * CANCELLED and ERROR do nothing for URLs that are not pending. Broadcasts with a null or
     * empty KEY are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenvanix.northdakotausa.extra.KEY");
                if (key == null || key.length() == 0) {
                }
                else {
                    String path = intent.getStringExtra("com.fenvanix.northdakotausa.extra.PATH");

                    // If autoplay intent...
                    boolean autoPlay = intent.getBooleanExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent intentOnDownloaded = intent.getParcelableExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT");
                        if (intentOnDownloaded != null) {
                            try {
                                intentOnDownloaded.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // ...finish autoplay

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenvanix.northdakotausa.extra.KEY");
                if (key == null || key.length() == 0) {
                }
                else {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenvanix.northdakotausa.extra.KEY");
                if (key == null || key.length() == 0) {
                }
                else {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent by the saver receiver only for the file that was being saved.
     */
    final void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.northdakotausa.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvanix.northdakotausa.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }


}
