/*
 * Runs playlist loading, expanding and saving on the IntentService's one worker thread, with each
 * job picked by the intent's action. Progress goes to a status value that setStatus both holds in
 * a field and writes to shared preferences, so the static helpers can read it without a service
 * instance. Results go out as local broadcasts. The last loaded or expanded playlist is held in
 * the static currentPlaylist, which is the input for expand and save jobs. A cancel intent is
 * handled in onStartCommand on the main thread, so it can reach a job the worker is already
 * running.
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
 * Jobs run one at a time in arrival order. The volatile fields are written by the worker and read
 * from onStartCommand and onDestroy on the main thread.
 */
public class Radio110026_PlaylistManager extends IntentService {

    private final static String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private final static String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    private final static String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    private final static String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    /**
     * Static so it outlives each service instance and is shared with the static accessors. An
     * expand or save job reads whatever was stored here by an earlier load, expand or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio110026_PlaylistManager() {

        super("Radio110026_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any cached file loads no
     * matter how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent service = new Intent(ACTION_LOAD, null, context,
                Radio110026_PlaylistManager.class);
        service.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
        service.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return service;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing or unreadable file, and
     * onHandleIntent tells these apart by status and cancel flags. On cancel or failure reported
     * by the loader, the status is left as it was.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null) return null;

        try {
            // Taken before the load, so the age is measured from when the load began.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return null;
            }

            final long ageMillis = now - playlistFile.timestamp;

            // Example: with maxAgeMillis 86400000 and a file stamped 172800000 ms before now,
            // ageMillis exceeds the limit and the load is refused. A timestamp in the future gives
            // a negative age and is refused too.
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                // The cached playlist is stale.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (final FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so other components can check progress without
     * binding to the service. With no stored value it returns UNKNOWN. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.fenvanix.northdakotausa.Radio110026.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String text = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(text);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return "com.fenvanix.northdakotausa.Radio110026.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast, and no file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy can see it. Because status is SAVING, onDestroy
        // leaves this save running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so when this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.fenvanix.northdakotausa.Radio110026.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is never cancelled on destroy. Only a pending or running load is marked
        // cancelled, and any active expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // Don't cancel if saving.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService can pass a null intent when the process is restarted, so nothing is done
        // then.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");
            // If no max age is given, the default is 86400000 ms, which is 24 hours. Intents from
            // createLoadIntent always set 0, which turns the check off.
            final long maxAgeMillis = intent
                    .getLongExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load so that a cancel arriving mid-load wins over any partial
            // result. The run then reports CANCELLED_LOADING instead of loaded or not loaded.
            if (cancelled
                    || playlistFile != null && playlistFile.isCancelled()
                    || this.expander != null && this.expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The STATUS extra lets receivers tell a stale cache (STALE) from a missing file
            // (NOT_FOUND) or a read error (ERROR_LOADING).
            if (playlist == null) {
                final Intent intent2 = new Intent();
                intent2.setAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent2);
                return;
            }

            if (playlist != null) {
                final Intent intent2 = new Intent();
                intent2.setAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                // playlist.
                Radio110026_PlaylistManager.currentPlaylist = playlist;
                intent2.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
                intent2.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcaster.sendBroadcast(intent2);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion takes currentPlaylist as its base. If no playlist has been loaded yet, it
            // fails at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistId = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = playlist.id;
            }

            // Each of these four string-array resource IDs must be supplied by the caller. The 0
            // default names no resource, and getStringArray throws Resources.NotFoundException for
            // an ID it cannot find.
            final int filesId = intent
                    .getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
                            0);
            final int titlesId = intent
                    .getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
                            0);
            final int descriptionsId = intent
                    .getIntExtra(
                            "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId = intent
                    .getIntExtra(
                            "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent
                    .getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");

            // A null filename passes the empty check. If SAVE_AFTER_EXPANDING is true,
            // savePlaylist then rejects it with ERROR_SAVING after the expansion has already
            // succeeded.
            final boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the volatile field so that onStartCommand or onDestroy can
                        // cancel the expansion while expand is running.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            final String[] files = resources
                                    .getStringArray(
                                            filesId);
                            final String[] titles = resources
                                    .getStringArray(
                                            titlesId);
                            final String[] descriptions = resources
                                    .getStringArray(
                                            descriptionsId);
                            final String[] trackTypes = resources
                                    .getStringArray(
                                            trackTypesId);
                            // Copies the metadata that the expander's constructor does not take,
                            // so the expanded playlist keeps the same description, genre, author
                            // and category.
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel that arrives during expand is reported as CANCELLED_EXPANDING, even if
            // expand returned a playlist.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one as currentPlaylist, so a later
                    // save or expand works on the expanded version.
                    Radio110026_PlaylistManager.currentPlaylist = expandedPlaylist;
                    intent2.putExtra(
                            "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(intent2);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent
                    .getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");

            // Saves whatever currentPlaylist holds at this moment. If it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job. The cancelled flag is never cleared, so every
     * later job that this instance runs reports itself cancelled. stopSelf then ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
