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
 * IntentService that handles loading, expanding and saving Playlists in a background thread.
 * Responds to intents to load a saved Playlist or to expand the current Playlist's items from res,
 * and stores a reference to a cached current Playlist.
 */
public class Radio110034_PlaylistManager extends IntentService {

    /**
     * Actions start with this prefix. getActionPrefix returns it so callers can build or match
     * these action strings.
     */
    private static final String ACTION_PREFIX =
        "com.fenvanix.northdakotausa.Radio110034.PlaylistManager.";

    // Prefix of the extra keys, which differs from the action prefix.
    private static final String EXTRA_PREFIX =
        "com.fenvanix.northdakotausa.PlaylistManager.";

    /**
     * Broadcast actions add "broadcast." to the action prefix, so a broadcast action never equals
     * an ACTION_* string.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Status is kept in this private preferences file so other components can read it through
     * readStatus without holding this service.
     */
    private static final String PREFERENCES_NAME =
        "com.fenvanix.northdakotausa.Radio110034.PlaylistManager";

    /**
     * The status is stored as the PlaylistStatus constant name and parsed back with valueOf, so a
     * stored value must match a current constant name.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    // Action to load playlist from saved file.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Action to expand the current playlist from resource arrays.
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Action to save playlist to file.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Action to cancel loading or expanding.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast sent when playlist successfully loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // Broadcast sent when no playlist loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcast sent when playlist successfully expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcast sent when playlist successfully saved.
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Error broadcast.
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extra for passing file name:
    // - in the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents to tell PlaylistManager what file to manage
    // - in the loaded, not loaded, saved and error broadcasts
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    // Extra to pass along playlist ID.
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Extra to pass along max age millisecs in the ACTION_LOAD intent:
    // - defaults to one day; zero or less means no limit.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extra for the status on an error broadcast.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Extras for shared playlist resource IDs.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Boolean extra for whether to save the playlist after expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Playlist loader/saver, if one has been allocated.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander, if one has been allocated.
    private volatile Playlist.PlaylistExpander expander;

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Manager for sending local broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    // Last playlist loaded or expanded.
    private static Playlist currentPlaylist;

    // Set to true when a cancel command arrives, to stop loading or expanding.
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread. Intents are handled there one at a time.
     */
    public Radio110034_PlaylistManager() {
        super("Radio110034_PlaylistManager");
    }

    /**
     * Returns the prefix used when creating Intent action strings.
     *
     * @return  the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check, so any saved playlist is accepted however old.
     * Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //------------------------------------------------------------------------------------------
    // Current Playlist
    //------------------------------------------------------------------------------------------

    /**
     * Returns the currently cached Playlist, or null if none.
     *
     * @return  current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Caches the Playlist as the current Playlist.
     *
     * @param playlist  the Playlist to cache.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the cached Playlist outlives service instances. ACTION_EXPAND
        // builds on it and ACTION_SAVE writes it.
        currentPlaylist = playlist;
    }

    //------------------------------------------------------------------------------------------
    // Status and status queries
    //------------------------------------------------------------------------------------------

    /**
     * Returns the status of the Playlist loading and expanding, or unknown if there is none.
     *
     * @return  PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cxt) {
        // This is returned when nothing has been stored yet, for example before any intent has
        // been handled.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            cxt.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            String statusString =
                preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }
        return defaultStatus;
    }

    /**
     * Returns true if the PlaylistManager is expanding.
     *
     * @return  true if expanding.
     */
    static boolean isExpanding(ContextWrapper cxt) {
        PlaylistStatus currentStatus = readStatus(cxt);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is loading or expanding.
     *
     * @return  true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus currentStatus = readStatus(cxt);
        return currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is saving or expanding.
     *
     * @return  true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus currentStatus = readStatus(cxt);
        // EXPANDING counts here because an expand intent with EXTRA_SAVE_AFTER_EXPANDING goes on
        // to save.
        return currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the status, both in memory and in persistent preferences storage, so that other
     * components can read it with readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts from this service read the in-memory copy. The preference copy is for other
        // components.
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Broadcasts
    //------------------------------------------------------------------------------------------

    /**
     * Sends an error broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of failure tells receivers which step failed, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    // Service lifecycle
    //------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain reference to the LocalBroadcastManager so we can send local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy. Only a load that is running or pending
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending()) ) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread, one intent at a time. A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename check, so a missing or empty filename ends
                // as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms. Zero or less disables
                // the age check.
                long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over the result. Even if a playlist was read, a cancel
                    // that arrived meanwhile reports CANCELLED_LOADING and the playlist is not
                    // cached.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a PLAYLIST_LOADED Intent.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before broadcasting, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No Playlist was loaded: broadcast a PLAYLIST_NOT_LOADED intent with the status.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
                        // LOADING when the loader reported failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the cached playlist. With none cached, it fails as
                // ERROR_EXPANDING with no playlist ID.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    Playlist playlist = null;
                    boolean save = false;
                    // Each missing resource ID defaults to 0. getStringArray throws
                    // Resources.NotFoundException for 0, so callers must pass all four IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the base playlist's id and title, then copies its
                            // description, creator, category and image URL.
                            expander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.genre = basePlaylist.genre;
                                playlist = expander
                                    .expand(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addItems or build is detected only here. Any
                    // playlist built is then discarded.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This is passed the base playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        // Broadcast a PLAYLIST_EXPANDED Intent.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base one in the cache before
                            // broadcasting.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the Playlist if requested.
                        if (save) {
                            // The save runs after EXPANDED is set and broadcast, so the final
                            // status becomes SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no cached playlist, or a missing or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Intercepted by onStartCommand().
            }
        }
    }

    /**
     * Intercepts the cancel command, cancels any loading or expanding in progress and stops
     * the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before queued intents reach
        // onHandleIntent, so a cancel can reach work already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so every later load or expand on this instance
                // reports as cancelled.
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service regardless of pending start IDs.
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent,flags,startId);
    }

    //------------------------------------------------------------------------------------------
    // Playlist loading and expanding
    //------------------------------------------------------------------------------------------

    /**
     * Loads the Playlist from the saved playlist file, checking whether its age
     * exceeds maxAgeMilliseconds.
     *
     * @param filename          - name of file containing the Playlist.
     * @param maxAgeMillisecs   - maximum age of the saved Playlist in milliseconds.
     *
     * @return  the Playlist, or null if it could not be loaded or maximum age exceeded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long currentTimeMs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, a file saved two hours ago is 7200000 ms old. That is within
                    // the 86400000 default, so it is FRESH. A negative age, meaning a timestamp in
                    // the future, counts as STALE.
                    long ageMillisecs = currentTimeMs - loader.timestamp;
                    if (maxAgeMillisecs <= 0L ||
                        !(ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than ERROR_LOADING. The caller then
                // broadcasts PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the Playlist to the saved playlist file with the specified name.
     *
     * @param playlist  the Playlist to save.
     * @param filename  the name of the file to which the Playlist is saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy sees the saving
            // loader. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a PLAYLIST_SAVED Intent.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning skips the error path below. An IOException falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
