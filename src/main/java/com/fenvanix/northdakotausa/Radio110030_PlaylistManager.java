/*
 * A background IntentService that loads a playlist file, expands a loaded playlist from
 * string-array resources, and saves a playlist to a file, handling one intent at a time on its
 * worker thread. Results pass between steps through the static sharedPlaylist: a load or expand
 * stores into it, and later expand and save intents read from it, so a load must come before an
 * expand or a save. Each step records its status in a volatile field and in private
 * SharedPreferences, which the static query helpers read back. Outcomes go out as local
 * broadcasts. A cancel is acted on in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading or expanding.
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

public class Radio110030_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file where setStatus stores the status name under the key "STATUS".
     * getStatus reads it back, so the status can be queried without a reference to the service.
     */
    private static final String PREFS_NAME =
            "com.fenvanix.northdakotausa.Radio110030.PlaylistManager";

    private static final String ACTION_PREFIX =
            "com.fenvanix.northdakotausa.Radio110030.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts: it lacks the "Radio110030."
     * segment.
     */
    private static final String EXTRA_PREFIX =
            "com.fenvanix.northdakotausa.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate. Every result is sent through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These four fields are written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread. volatile makes each write visible across those threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel intent. Nothing here clears it, so every later load or
     * expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. setSharedPlaylist lets other code seed it
     * before an expand or save.
     */
    private static Playlist sharedPlaylist;

    public Radio110030_PlaylistManager()
    {
        super(Radio110030_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, which runs only when the
     * age limit is above 0. Without this extra, onHandleIntent falls back to 86400000 ms, which is
     * one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio110030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is busy while the status is SAVING is the saving loader created in
        // savePlaylist, so an in-progress save is not marked cancelled. Only a load is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is written before the file is read, so isLoadingOrExpanding reports true for
            // the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // The cancel check wins even when a playlist came back. The result is then
                // discarded and sharedPlaylist keeps its old value. An expander cancelled by an
                // earlier intent of this instance also counts here.
                final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
                        this.expander != null && this.expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getSharedPlaylist sees
                        // this playlist.
                        sharedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, or for a loader that failed.
                    // In the failed case the status is still LOADING. EXTRA_STATUS carries
                    // whichever status loadPlaylistFile left.
                    final Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on whatever sharedPlaylist holds. If it holds nothing, the
            // else branch reports ERROR_EXPANDING with neither extra.
            final Playlist playlist = sharedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId;
            String filename;
            boolean saveAfterExpanding;
            if (playlist != null)
            {
                playlistId = playlist.id;

                // All four arrays must be supplied. A missing extra yields id 0, and
                // getStringArray throws Resources.NotFoundException for it, which nothing here
                // catches.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = "".equals(filename)
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before the arrays are read, so a pending cancel skips the expansion work
                // entirely.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // Kept in a field so that onStartCommand or onDestroy can cancel it while
                        // expand is running.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carries the description, author, genre and category over to the
                            // expanded playlist.
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.genre = playlist.genre;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            else
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // A cancel that arrives during expansion overrides a successfully built playlist,
            // which is then dropped.
            if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
                this.setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expansion. sharedPlaylist is
                // replaced by the expanded one just below.
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null)
                {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }

                // Runs on the same worker thread after the broadcast. The status then moves from
                // EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expand left. If nothing is there, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // already handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still queued and reaches onHandleIntent, which does
     * nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            // Unlike onDestroy, this sets CANCELLED even on a loader that is saving.
            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field. A status left at EXPANDING
     * by a process that died mid-expand therefore still reads as expanding.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Kept in a field so that a cancel can reach it during the load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the load.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader returns null without changing the status from
                // LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    // ignore
                }
                else
                {
                    // For example, with timestamp 1000 and currentTime 90000000, the age is
                    // 89999000. That exceeds 86400000, so the status becomes STALE and null is
                    // returned. A negative age, meaning a timestamp in the future, also counts as
                    // stale.
                    final long ageMilliSecs = currentTime - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename, or a missing playlist, ends in ERROR_SAVING without touching
        // the loader.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces this.loader with a loader wrapping the playlist. onDestroy leaves it alone
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try
            {
                this.loader.save(this, filename);
                // SAVED is recorded only after save returns without throwing.
                this.setStatus(PlaylistStatus.SAVED);

                final Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(localIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first for onDestroy's check. commit writes synchronously on the worker
     * thread, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so every caller sets the status before calling
     * this. The filename and playlist-id extras are left out when null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(localIntent);
    }

}
