/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in a private preferences file, so other components can poll it through readStatus and the
 * isXxx helpers without a service instance. Load and expand keep their result in a static playlist
 * that later expand and save requests work on, so an expand needs a successful load first. A
 * cancel intent is caught in onStartCommand on the main thread and sets volatile flags that the
 * worker thread checks after each long step.
 */
package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for dealing with playlists in a background service thread.
 */
public class Radio110032_PlaylistManager extends IntentService {

    // Actions this service handles:
    public static final String ACTION_CANCEL = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.CANCEL";
    /**
     * Load reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. Cancel is handled in onStartCommand,
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.LOAD";
    /**
     * Expand works on the currently loaded playlist. It needs four string-array resource ids and
     * may carry a filename and a save-after-expanding flag.
     */
    public static final String ACTION_EXPAND = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.SAVE"; // Saves the possibly expanded version of the loaded playlist.

    // Broadcasts Playlist manager sends:
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name as it stood when loading gave no playlist. Receivers can use it to
     * tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and for cancellations alike. EXTRA_STATUS holds the status that was set
     * just before sending.
     */
    private static final String ACTION_PLAYLIST_ERROR = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.ERROR";

    // Name of the preferences file that holds the status:
    private static final String PREFS_NAME = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager";

    // Preferences key base:
    private static final String KEY_PREFIX = "com.fenvanix.northdakotausa.Radio110032.PlaylistManager.";

    // Parameter in a Load intent with maximum age value.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extras:
    public static final String EXTRA_FILENAME = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";
    /**
     * Read only when the expand intent's filename is not empty. Saving then uses that same
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on loaded and expanded broadcasts from the playlist's id, and on error broadcasts when
     * an id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";

    // Resource IDs of the string arrays used for expanding:
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Set in onCreate:
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel sets this flag, it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Starts at UNKNOWN for each new instance, while the persisted copy keeps the last status
     * written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Last loaded or expanded playlist:
    private static Playlist loadedPlaylist;

    /**
     * Names the worker thread that IntentService runs onHandleIntent on.
     */
    public Radio110032_PlaylistManager() {
        super("Radio110032_PlaylistManager");
    }

    // Creates an intent that loads the given playlist file:
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the age check off, because loadPlaylist checks age only when
        // maxAgeMillis is greater than 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110032_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No max age, so it doesn't need to be checked:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns null if the playlist is missing, too old, cancelled or could not be read:
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a cancel or onDestroy can mark this loader cancelled while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without changing status, so it stays LOADING as set by
                // onHandleIntent.
                if (loader.isFailed() || loader.isCancelled()) {
                    return playlist;
                }
                // A negative age (timestamp later than the load time) is also treated as stale.
                // For example, with maxAge 86400000 and a timestamp 90000000 ms before loading,
                // the age is 90000000, which exceeds the limit, so the status becomes STALE.
                long loadedMillisAgo = loadTime - loader.timestamp;
                if (maxAgeMillis > 0 && (loadedMillisAgo < 0 || loadedMillisAgo > maxAgeMillis)) {
                    // Too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // null
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value and falls back to UNKNOWN when no status was ever written. Stored
     * strings come from status.name() in setStatus, so valueOf maps them back to the constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * The playlist is static, so it is shared by every instance. Successful loads and expansions
     * also replace it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * error starts true. A null playlist, a null or empty filename, or a failed write all end in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        boolean error = true;
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field lets onDestroy see this loader. onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // The exception leaves error true, so the ERROR_SAVING path below runs.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value from any component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first. Filename and id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from outside the service and after it
     * has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast goes through this manager, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left untouched during SAVING so an in-flight write is not marked
        // cancelled. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one after another on the worker thread, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // If the max-age extra is missing, the default is 86400000 ms, which is one day.
                // createLoadIntent always passes 0 instead.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Defaults to one day:
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and never reaches
                // the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The expander field outlives earlier intents, so a cancelled earlier
                    // expansion also makes this load count as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // keeps the previous one.
                            loadedPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    } else {
                        // Covers stale, not-found and unreadable files, plus loader failure or
                        // cancellation that left status at LOADING.
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                boolean error = true;
                // Expansion always starts from the shared loaded playlist. If it is null, error
                // stays true and ERROR_EXPANDING is sent with a null id.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    // Returns early, so the error block at the end never runs for a cancel that
                    // arrived before expanding started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it during expand.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    // Each id must name a string-array resource, because
                                    // getStringArray resolves it directly.
                                    String[] filesArray = resources.getStringArray(filesRes);
                                    String[] titlesArray = resources.getStringArray(titlesRes);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsRes);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesRes);

                                    // The expander takes the current playlist's author, genre,
                                    // description and category, then expands the four arrays.
                                    expander.author = playlist.author;
                                    expander.genre = playlist.genre;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;

                                    // The four arrays are passed in the same order to expand, and
                                    // build produces the new playlist.
                                    expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // Clearing error makes a cancelled expansion send only CANCELLED_EXPANDING,
                    // not ERROR_EXPANDING as well.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        error = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        error = false;
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }
                        // Saves with the filename from this expand intent. savePlaylist sends its
                        // own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                // Still true when there was no loaded playlist or expansion returned null without
                // being cancelled.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Sets status itself when finished and broadcasts:
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared, whether loaded or expanded. The
                // filename comes from this intent.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set a volatile boolean "cancelled":
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which checks the loader and expander again.
            stopSelf();
        }

        // The cancel intent is queued too. It later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
