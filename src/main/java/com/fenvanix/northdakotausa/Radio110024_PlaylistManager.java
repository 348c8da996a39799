/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome through local broadcasts. Every status
 * change goes both to a volatile field and to private SharedPreferences, so the static helpers can
 * read the status from other components. The playlist that was last loaded or expanded lives in a
 * static field shared with other classes. CANCEL is handled in onStartCommand on the main thread:
 * it sets a flag and cancels the active loader or expander, and onHandleIntent checks for that
 * after each long step.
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

public class Radio110024_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
     */
    public static final String LOAD = "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.LOAD";

    public static final String EXPAND = "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.EXPAND";

    public static final String SAVE = "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.SAVE";

    public static final String CANCEL = "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.fenvanix.northdakotausa.Radio110024.PlaylistManager";

    public static final String PARAM_FILENAME =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    public static final String PARAM_MAX_AGE_MILLISECS =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PARAM_FILES_RES_ID =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";

    public static final String PARAM_TITLES_RES_ID =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";

    public static final String PARAM_DESCRIPTIONS_RES_ID =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String PARAM_TRACK_TYPES_RES_ID =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PARAM_STATUS =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";

    public static final String PARAM_PLAYLIST_ID =
            "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    public static final String NOTIFY_PLAYLIST_LOADED =
            "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String NOTIFY_PLAYLIST_NOT_LOADED =
            "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String NOTIFY_PLAYLIST_EXPANDED =
            "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String NOTIFY_PLAYLIST_SAVED =
            "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String NOTIFY_ERROR =
            "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.ERROR";

    /**
     * Sets max age to 0L, which skips the staleness check, so the file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD, null, context, Radio110024_PlaylistManager.class);
        result.putExtra(PARAM_FILENAME, filename);
        result.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Static, so it outlives one service instance; it is replaced only after a successful load or
     * expand, before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on CANCEL; once set, it applies to every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio110024_PlaylistManager() {
        super("Radio110024_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is stale, or on an
     * exception. Example: maxAge 86,400,000 ms with a file timestamp two days old gives an age of
     * 172,800,000, which marks it STALE; a future timestamp (negative age) is stale as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        playlistFile = file;
        if (file != null) {
            try {
                // The time is taken before loading, so a slow load does not make the age longer.
                long now = System.currentTimeMillis();
                file.load(this, filename);
                // In this path the status is left as it was (normally LOADING), and the caller
                // decides what to report.
                if (file.isCancelled() || file.isFailed()) {
                    return result;
                }
                long age = (now - file.timestamp);
                if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = file.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the load before currentPlaylist is replaced in
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. An IOException from save also ends there, because
     * savedOk stays false.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                savedOk = true;
                //Notify of successful save of a new playlist
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(NOTIFY_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns. This runs on the worker thread except where the caller is elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum constant name is stored. Renaming a constant makes readStatus fail on a
                // previously stored value, because valueOf throws for unknown names.
                editor.putString("STATUS", newStatus.name());
                // Commit the edits!
                editor.commit();

            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so callers set the status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast constant, but not the extra keys, which lack
     * the Radio110024 segment.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, because an expand can end in a
     * save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been persisted yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; the service lifecycle runs onCreate before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save in progress is
        // not cut short. The expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        java.util.concurrent.TimeUnit.DAYS.toMillis(1));
                // A missing or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the null result, because a cancelled load also
                    // returns null; this way it is reported as CANCELLED_LOADING, not as
                    // not-loaded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent intentFileNotLoaded = new Intent();
                        intentFileNotLoaded.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                        intentFileNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentFileNotLoaded.putExtra(PARAM_STATUS, status.name());
                        intentFileNotLoaded.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentFileNotLoaded);
                    } else {
                        //Notify of successful load of new playlist
                        if (playlist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(NOTIFY_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            setCurrentPlaylist(playlist);
                            intentPlaylistLoaded.putExtra(PARAM_FILENAME, filename);
                            intentPlaylistLoaded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier LOAD or from
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String playlistId = current.id;
                    Playlist playlist = null;
                    // A missing extra defaults to resource id 0, so callers must supply all four
                    // string-array resources.
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Example: a null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs and then reports ERROR_SAVING because the filename is
                    // null.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false) ? true : false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name; the
                            // metadata copied below keeps the expanded playlist's details the same
                            // as the current one.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlistExpander.genre = current.genre;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again because CANCEL can arrive while expand runs.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        //Notify of successful expand of a new playlist
                        if (playlist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(NOTIFY_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intentPlaylistExpanded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever playlist is current at the time; savePlaylist sets SAVING again
                // and reports errors for a null playlist or a bad filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent. The loader's state is set directly, the expander is
     * cancelled, and stopSelf leads to onDestroy. The CANCEL intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
