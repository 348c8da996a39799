/*
 * Shows a list of radio streams, plays them through a bound AudioService, and keeps a control bar
 * of play, pause and stop buttons, a time label and an optional seek bar in step with the service.
 * The playlist is either built straight from the Radio110032 resource arrays or, when those arrays
 * make it expandable, loaded or expanded by Radio110032_PlaylistManager. Those results come back
 * as local broadcasts to PlaylistManagerReceiver and reach the service through syncPlaylist.
 * Service events arrive at AudioServiceReceiver; the receivers and the service binding are set up
 * in onStart and torn down in onStop, so UI updates flow only between those two calls. Row context
 * menus open a two-step track info dialog, start share intents, or walk a write-settings then
 * storage permission chain before SetRingtoneService sets a ringtone, notification or alarm sound.
 * Shuffle and repeat choices persist in shared preferences, and the list position and player state
 * are saved on pause.
 */
package com.fenvanix.northdakotausa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Live streaming radio list with play, pause and stop controls.
 */
public class Radio110032 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener,
               TrackListAdapter.ContextMenuListener {

    /**
     * Receives POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
     * STATE_CHANGED and ERROR broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Routes each audio service broadcast by its action; nothing at all is done unless
         * isPlayingCurrentPlaylist holds, so playback of another list leaves this screen's title,
         * time label and buttons untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The STATE extra carries the name of an AudioService.PlaybackState constant;
            // Enum.valueOf throws NullPointerException for a missing extra and
            // IllegalArgumentException for an unknown name, so the sender has to include a valid
            // name.
            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                  intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already the no-track string, so
                        // a no-track message shown earlier stays on screen after a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(
                              R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title comes straight from the service and the pause
                    // button shows; the seek bar and time label restart at zero so the previous
                    // track's position is not left behind.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updateNowPlayingUi reads the position, updates the buttons and restarts the
                    // one-second progressUpdater loop, which stops rescheduling itself once the
                    // service is no longer playing.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause leaves the last position on the time label and makes it blink until
                    // a later Stopped, Preparing or Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so each row's playing or paused
                // indicator follows the new state; recyclerView is set in onCreate and is expected
                // to be non-null here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up only in resetProgress and is cleared in onStop, so it may
                // be null here while the time label still exists; either way the label gets the
                // position formatted by TimeFormat, with 0 used when the extra is missing.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    final int seekPosition =
                            intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                 }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. A real text received while the
                // service is stopped is replaced by an empty title, matching the Stopped branch,
                // unless the no-track string is what is shown now, in which case the real text is
                // kept.
                String trackTitle =
                   intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() ==
                      AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title as it is.
                String errorMsg =
                        intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Radio110032_PlaylistManager;
     * the playlist itself is not in the broadcast but is taken from the manager's static
     * getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playIfSame is computed before the field is replaced, so it compares against the
                // old list: true when the service has no playlist yet or holds one matching this
                // activity's list, and only then is the loaded list also passed to setPlaylist
                // here, in addition to what syncPlaylist does.
                final boolean playIfSame =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Loaded lists get repeat OFF regardless of the REPEAT_MODE preference written by
                // setRepeatMode, while shuffle comes from getPlaylistMode, which prefers the saved
                // PLAYLIST_MODE.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist =
                        Radio110032_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist copies the service's current index and player state into the
                    // new list before handing it to the service, so the list keeps the row and
                    // state the service is on.
                    syncPlaylist(playlist);

                    refreshAdapter();
                    // Writes the loaded list back through the manager, which also puts this
                    // instance into the manager's static slot.
                    savePlaylist();

                    if (playIfSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // updateNowPlayingUi does not start the blink, so a list reloaded while the
                    // service is paused on it restarts the blink here.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Player is paused - the time blinks
                        startBlinking();
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from the resource arrays; that
                // request is answered later by PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without savePlaylist, since the
                // expand request already carries SAVE_AFTER_EXPANDING; the refresh progress is
                // hidden even when no list came back.
                final boolean playIfSame =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist =
                        Radio110032_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (playIfSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the title field. The STATUS extra names a
                // PlaylistStatus constant and valueOf throws on an unknown name; only an expand
                // failure changes the UI, by stopping the refresh progress that expandPlaylist
                // started.
                final String statusText = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    final PlaylistStatus status =
                      PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * current cache settings and playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity the task reads and updates; doInBackground dereferences it without a null
         * check, so it has to be assigned before execute.
         */
        Radio110032 context;

        /**
         * Runs off the UI thread and reconciles each playlist item's cache record with the current
         * cache settings and playback; it returns Boolean.TRUE when any record changed so
         * onPostExecute redraws the list, and Boolean.FALSE when there is no playlist or no cache
         * service.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean updateUi = false;

            if (context.playlist != null && context.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();

                if (context.audioService != null) {
                    // When the service holds a different list, AudioItem.empty() is used as the
                    // current item, so item.matches is checked against an empty item and the
                    // playback states below are not written for this list.
                    final boolean listMatchesPlaylist =
                            context.playlist.matches(
                              context.audioService.getPlaylist());

                    final AudioItem currentAudioItem =
                            listMatchesPlaylist ?
                              context.audioService.getCurrentItem() :
                                AudioItem.empty();

                    final int n = context.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item instead of walking the whole list.
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = context.playlist.getItem(i);

                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrentItem =
                                    item.matches(currentAudioItem);

                            if (context.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem =
                                        context.audioCacheService.
                                                getCacheItem(fromUri);

                                // A record flagged downloaded stays so only when caching is
                                // enabled and isFileCached finds a file for the record's file
                                // name; for example, caching on but the file deleted gives
                                // keepItem false, the flag is cleared and the list is marked for
                                // redraw.
                                if (cacheItem.downloaded) {
                                    // If keeping cached then still downloaded if exists
                                    final boolean keepItem =
                                            keepCached &&
                                                    context.isFileCached(cacheItem.fileName);

                                    if (!keepItem) {
                                        context.audioCacheService.
                                                setDownloaded(fromUri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepItem =
                                            keepCached &&
                                                    context.isFileCached(cacheItem.fileName);

                                    if (keepItem) {
                                        // Just keep it
                                        context.audioCacheService.
                                                setDownloaded(fromUri, true);
                                    }
                                    else {
                                        // Not flagged to keep cached anymore
                                        context.audioCacheService.
                                                setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED item starts downloading unless
                                // it is not downloadable or is a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // This item is waiting for download
                                        context.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING)
                                        && (!listMatchesPlaylist || !isCurrentItem)) {
                                    // This item is showing as playing or streaming when it shouldn't be
                                    context.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The service's current item takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped. This runs whether or not the cache already holds a record
                            // for the uri.
                            if (listMatchesPlaylist && isCurrentItem) {
                                if (context.audioService.isPlaying()) {
                                    if (context.audioService.isStreaming()) {
                                        context.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        context.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateUi = true;
                                }
                                else if (context.audioService.isPaused()) {
                                    context.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the downloaded-flag reconciliation runs;
                    // playback states in the cache are left as they are.
                    final int n = context.playlist.size();

                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = context.playlist.getItem(i);

                        if (item != null) {
                            final String fromUri = item.uri;

                            if (context.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem =
                                        context.audioCacheService.
                                                getCacheItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // If keeping cached then still downloaded if exists
                                    final boolean keepItem =
                                            keepCached &&
                                                    context.isFileCached(cacheItem.fileName);

                                    if (!keepItem) {
                                        context.audioCacheService.
                                                setDownloaded(fromUri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepItem =
                                            keepCached &&
                                                    context.isFileCached(cacheItem.fileName);

                                    if (keepItem) {
                                        // Just keep it
                                        context.audioCacheService.
                                                setDownloaded(fromUri, true);
                                    }
                                    else {
                                        // Not flagged to keep cached anymore
                                        context.audioCacheService.
                                                setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(updateUi);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and the
         * background pass changed at least one record.
         */
        @Override
        protected void onPostExecute(Object result) {
            final boolean updateUi = (Boolean) result;

            if (!isCancelled()) {
                if (updateUi) {
                    if (context.recyclerView != null) {
                        final RecyclerView.Adapter adapter = context.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the toolbar swatch's title color in onToolbarSwatchReady and painted onto the
     * music_controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; the receivers
     * compare it with the no-track string, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and nulled in onDestroy; onServiceDisconnected only clears
     * serviceBound, so most methods test this reference for null before using it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Set by cacheConnection when the cache service connects; CacheSyncTask does nothing without
     * it, and the cache context menu actions fall back to start-service intents or skip the work
     * while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog; reset to 0 for each new info, captured in
     * onSaveInstanceState and reapplied after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog, written by applyStreamInfo and carried through instance
     * state. applyStreamInfo sets album, artist and year to empty strings, so those sections are
     * hidden for info that comes through it; any null or empty value hides its section.
     */
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog shows; parcelled into instance
     * state, and its presence on restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    MetadataTask trackInfoTask;

    /**
     * Compared with a stream uri in isNewTrackInfoKey; a uri equal to it skips the stream query
     * and shows the dialog with empty stream info. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the list goes through Radio110032_PlaylistManager; it decides between loading and
     * building in onCreate, reloading in onRestart and saving in onStop, and is kept in instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh start not opened from the notification; refreshAdapter or
     * onServiceConnected consumes it once a playlist and the service are both available.
     */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu; expanding its action view shows refresh progress.
     * It is null until the menu is created with refresh kept, and null again when the item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is carried through instance state.
     */
    private boolean startProgressPending;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by cancel,
     * and saved across recreation so onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; replaced by the manager's loaded list or by the service's own
     * instance when the two match, so both sides may share one object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheConnectionState;

    /**
     * Looked up only in resetProgress and nulled in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Nulled in onStop and by playTrack; updateNowPlayingUi writes the title only while this is
     * null, so clearing it forces the next update to rewrite the title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Resource id of the app name, resolved once in onCreate; share texts fall back to it.
     */
    int appLabelId = -1;

    /**
     * Carries the chosen sound kind (1 ringtone, 2 notification, 3 alarm) and, with
     * pendingTrackIndex, the row index across the confirm dialogs, the settings screen and the
     * permission result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playbackSource = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    private int toolbarColor = -536870913;

    /**
     * Derived from toolbarColor in applyToolbarColors through ThemeUtils.getAccentColor.
     */
    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set and clears both, so onStart can bind again.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These flags gate both which context menu entries are added and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    /**
     * Which visibility the next blink tick applies; flipped after each tick.
     */
    private boolean blinkState = false;

    /**
     * Created with the looper of the thread that constructs the activity, so work posted to it,
     * such as showing dialogs, runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to play as soon as the playlist and service are ready, read from the AutoPlayTrack
     * intent extra; -1 means none, and it is reset once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playlistConnection =
            new ServiceConnection() {
        /*
        * Once the service is connected to this activity, set up everything
        * that requires the service to exist.
        */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get() result may be null, which
            // the checks below and in updateNowPlayingUi allow for.
            audioService =
              (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                // onStop stopped the blink, so a service still paused on this list resumes
                // blinking on reconnect.
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, receives this list without auto-play;
                // when the service already holds a matching list, this activity adopts the
                // service's instance and points the adapter at it, so indices and states are
                // shared.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final TrackListAdapter listAdapter =
                      (TrackListAdapter) recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-play may interrupt only a stopped service or one paused on another list.
                // For example, a service paused on this same list gives false and its pause is
                // kept.
                final boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                // A requested track wins over auto-play-on-start, and both requests are consumed
                // whether or not playback began.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Besides flagging the binding, the cache service is told which file is current and
            // loads this activity's own cache file.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110032_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * The runnable flips the time label between visible and invisible each time the timer runs it;
     * blinkState holds the state to apply next.
     */
    private BlinkTimer blinker = new BlinkTimer
        (new Runnable() {
          @Override
          public void run() {
              if (currentTimeView != null) {
                  currentTimeView.setVisibility(
                    (blinkState) ? View.VISIBLE : View.INVISIBLE);

                  blinkState = !blinkState;
              }
          }
        });


    /**
     * Reads the service position once per second and reschedules itself only while isPlaying is
     * true; a position of -1 shows 0:00. It is posted on whichever view exists, and onStop removes
     * it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas for those present, then the uri for remote items; with no title, just the
     * uri. For example title Song, album Live and year 1999 give Song (Live, 1999). The result is
     * placed into the listening_to format string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText = "";

        if (audioItem != null) {
            final String titleText = audioItem.title;

            if (titleText != null && titleText.length() > 0) {
                final String artistName = audioItem.artist;
                final String albumName = audioItem.album;
                final String releaseYear = audioItem.year;

                final boolean hasArtist =
                  (artistName != null) && (artistName.length() > 0);

                final boolean hasAlbum =
                  (albumName != null) && (albumName.length() > 0);

                final boolean hasYear =
                  (releaseYear != null) && (releaseYear.length() > 0);

                listeningToText = titleText;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";

                    if (hasArtist) {
                        listeningToText += artistName;

                        if (hasAlbum) {
                            listeningToText += ", " + albumName;
                        }

                        if (hasYear) {
                            listeningToText += ", " + releaseYear;
                        }
                    }
                    else if (hasAlbum) {
                        listeningToText += albumName;

                        if (hasYear) {
                            listeningToText += ", " + releaseYear;
                        }
                    }
                    else if (hasYear) {
                        listeningToText += releaseYear;
                    }

                    listeningToText += ")";
                }

                if (audioItem.isRemote()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }

                    listeningToText += audioItem.uri;
                }
            }
            else {
                final String trackUri = audioItem.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }

        final String listeningToString =
          getString(R.string.listening_to, listeningToText);

        return listeningToString;
    }

    /**
     * Storage step of the sound flow: records the pending request, asks for external storage write
     * permission if missing, either behind an explanation dialog or directly, and leaves
     * onRequestPermissionsResult to finish with the same code. When the permission is already held
     * the sound is set at once.
     */
    private void requestStorageAndSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(  this,
                                                Manifest.permission.
                                                  WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why this is needed, and if the user agrees, ask again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which){
                              // pendingRequestCode equals the requestCode stored above, so the
                              // permission result comes back with the same code.
                              case Dialog.BUTTON_POSITIVE:
                                  ActivityCompat.
                                    requestPermissions(
                                      Radio110032.this,
                                      new String[] {
                                        Manifest.permission.
                                          WRITE_EXTERNAL_STORAGE },
                                      pendingRequestCode);
                                  break;

                              // Cancel, or any other button, drops the pending request.
                              case Dialog.BUTTON_NEGATIVE:
                              default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                  });
            }
            else {
                ActivityCompat.
                  requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1 to 3 pick the RingtoneManager type; any other code sets nothing, yet the
                // pending values are still cleared below.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending settings
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than the given
     * age; for example 86400000 ms is 24 hours. PlaylistManagerReceiver handles the answer as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Radio110032_PlaylistManager.class);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110032_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Entry point for finished info fetches: it drops the task and pending item at once, then
     * posts to uiHandler so that on the UI thread the progress dialog (3) is removed, the info is
     * stored, the scroll is reset and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Set/store the track info
                    applyStreamInfo(audioItem, streamInfo);

                    // Show the track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfoKey(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Stream info other than the StreamInfo.empty() instance puts the
     * live stream title two line breaks below the item title and builds a details block of online
     * or offline (status 0 means offline), listeners, peak, max and bitrate, one per line. Without
     * it only the item title is kept and the details stay empty, which hides that section.
     */
    private void applyStreamInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String streamDetails = "";

        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            String songTitle = "";
            String stationName = "";

            if (streamInfo.getStreamTitle().length() > 0) {
                songTitle =
                  audioItem.title + lineSeparator + lineSeparator +
                    streamInfo.getStreamTitle();
            }
            else {
              songTitle = audioItem.title;
            }

            if (streamInfo.status != 0) {
                stationName = getString(R.string.metadata_status_online);
            }
            else {
                stationName = getString(R.string.metadata_status_offline);
            }

            streamDetails =
                  stationName + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) + lineSeparator +
                          getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);

            trackInfoTitle = songTitle;
        }
        else {
            trackInfoTitle = audioItem.title;
        }

        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamDetails;
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button value;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
    * Updates the visible state of the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show/hide the buttons
        boolean hidePlay = playing && isPlayingCurrentPlaylist();

        // The pause button shows only when playing is true and this list is the service's;
        // otherwise play shows. Buttons are looked up lazily, so calls before the controls exist
        // change nothing.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given URL is already downloaded to local cache.
     * @param fromUrl The URL to test
     * @return true if the given URL is cached locally
     */
    private boolean isFileCached(String fromUrl) {
        // True only with a connected cache service, a non-empty argument, and an existing file at
        // the path the service maps the argument to.
        boolean cached = false;

        if (audioCacheService != null &&
            fromUrl != null && fromUrl.length() > 0) {
            final File file = new File(audioCacheService.getFilePath(fromUrl));
            cached = file.exists();
        }

        return cached;
    }

    /**
     * True for a non-null key that differs from lastBadHtml; a null key gives false.
     */
    private boolean isNewTrackInfoKey(String key) {
        //noinspection RedundantIfStatement
        if (key != null && !key.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Used when the app cannot write system settings: explains why, then opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks up
     * to continue into requestStorageAndSetSound.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = itemIndex;

        // Explain why this is needed, and if the user agrees, open the settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        final Intent intent =
                          new Intent(Settings.
                            ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Aligns a newly loaded list with what the service plays, then hands it over. The service's
     * list is compared with the field, not the parameter; callers set the field to the parameter
     * first. A different list that does not match leaves the service untouched. Otherwise the
     * index is carried over: the service index when its item is the current one, else the current
     * item's position found by item, then by uri. For example, index 4 holding another item and
     * the current item now at row 2 gives 2.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist == null) {
                // No playlist yet, so just add it
            }
            else  {
                Playlist.ensureLoaded();

                if (!audioPlaylist.sameAs(this.playlist)) {
                    if (!audioPlaylist.matches(playlist)) {
                        return;
                    }

                    int syncIndex = audioPlaylist.getCurrentIndex();

                    // Try to preserve the current item index
                    if (syncIndex == -1 ||
                        !AudioItem.areSame(
                          audioPlaylist.getItem(syncIndex),
                          audioService.getCurrentItem())) {
                        // Otherwise look up the index of the current item
                        final AudioItem currentItem =
                          audioService.getCurrentItem();

                        if (currentItem != null) {
                            syncIndex = playlist.indexOf(currentItem);

                            if (syncIndex == -1) {
                                syncIndex =
                                  playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            syncIndex = -1;
                        }
                    }

                    // Set the current index
                    if (playlist.isValidIndex(syncIndex)) {
                        // An index the new list cannot hold leaves its current index unchanged.
                        playlist.setCurrentIndex(syncIndex);
                    }
                }

                // Sync the playback state
                playlist.playerState =
                  audioService.getState();
            }

            // Set the loaded playlist for playback
            audioService.setPlaylist(playlist);
            // Each path in this activity that sets a player type uses 3.
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a separate instance,
     * saves it as PLAYLIST_MODE with a synchronous commit so getPlaylistMode sees it at once, and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist audioPlaylist =
          (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and this list and stores it as REPEAT_MODE; later loads through
     * PlaylistManagerReceiver and expandPlaylist still set OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the given toast text message.
     * @param text The message to show
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the primary color of the toolbar theme; when that theme attribute does not
     * resolve, the previous toolbarColor stays. toolbarTextColor is derived for contrast, while
     * the play, pause and stop icons and the title and time text are tinted with toolbarColor.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // Get default toolbar text color from theme
            int themeResId = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme);

            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                toolbarColor = ThemeUtils.getPrimaryColor(themeContext);
                this.toolbarColor = toolbarColor;
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }

        toolbarTextColor = this.toolbarColor;

        // Check contrast, and adjust as necessary
        int themeResId = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme);

        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            toolbarTextColor = ThemeUtils.getAccentColor(
                    themeContext,
                    this.toolbarColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the selected audio item as the ringtone, notification or alarm sound.
     *
     * @param index of the item to set as ringtone
     * @param type The ringtone type: RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION, or
     *             RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone radio; each failure shows a long toast and stops. On
        // success SetRingtoneService gets the item, the playlist folder and the type, and
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the ringtone in a service
                    final Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM",
                            audioItem);

                    ringtoneIntent.
                        putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER",
                                 playlist.folder);

                    ringtoneIntent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /*
    * Sets the current time text (if it is visible)
     */
    private void setCurrentTimeText(String text) {
        // Looked up on first use; with no time view the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the row current in the list, then reads the item from the adapter, so the adapter has
     * to hold the same list. Without an item or a service nothing is sent, though the list's
     * current index has already moved. The service receives the list and a play intent with the
     * index; clearing trackTitleView makes updateNowPlayingUi rewrite the title, and an unbound
     * activity binds again with the play intent.
     */
    private void playTrack(int index) {
        // Get the audio item to play
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();

        final AudioItem audioItem =
                (adapter != null) ?
                        adapter.getItem(index) : null;

        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Give service the playlist and play track
        final Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());

        playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);

        startService(playIntent);

        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;

            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even if the view is missing, so instance state still keeps the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns the user-friendly name for the given
     * RingtoneManager ring tone type constant:
     *   TYPE_RINGTONE,
     *   TYPE_NOTIFICATION,
     *   TYPE_ALARM.
     * @param type of notification sound
     * @return user-friendly notification sound type name
     */
    private String getSoundTypeName(int type) {
        // Unknown types throw IllegalArgumentException; each call in this file passes one of the
        // three RingtoneManager types.
        int resId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service: an expander with
     * this folder, shuffle from getPlaylistMode, repeat OFF and the class name as id is built and
     * placed in the manager's static slot, and the EXPAND intent carries the ids of the file,
     * title, description and type arrays plus the file to save to. The refresh progress starts
     * here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Radio110032_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio110032/radio_playlist_481913_504518_110032";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio110032_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio110032_track_files);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio110032_track_titles);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio110032_track_descriptions);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio110032_track_types);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110032_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * scrolls to the row saved by savePlaybackState. Pending auto-play runs only with both a list
     * and a service, and a track request is dropped whether or not it played; with no service yet,
     * both requests wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_radio110032));
        }
        else {
            final TrackListAdapter listAdapter =
              (TrackListAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
              listAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // This a request to play the specified track.
                final boolean listMatchesPlaylist =
                    playlist.matches(audioService.getPlaylist());

                // Auto-play fires only while the service is stopped, or paused on a different
                // list. A service already playing or paused on this list is not interrupted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !listMatchesPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                final boolean listMatchesPlaylist =
                    playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !listMatchesPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared only inside this block, so without a service the flag survives for
            // onServiceConnected.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use for this playlist.
     * @return the shuffle mode for this playlist
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: saved PLAYLIST_MODE, this list's mode, the service's mode, then
        // SEQUENTIAL. valueOf throws on a saved name that does not match a constant.
        final SharedPreferences preferences = getPrefs();
        final String savedMode =
          (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode =
          (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Stores the first fully visible row (0 when none is), the list's player state name and its
     * current index; called from onPause and before a refresh, so refreshAdapter can scroll back
     * to the row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position =
              layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    final Playlist playlist = this.playlist;

                    if (playlist != null) {
                        editor.putString("playerState",
                          playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the this activity is associated with
     * the currently playing playlist.
     * @return true if playing this list
     */
    private boolean isPlayingCurrentPlaylist() {
        // A null service or list gives false without calling matches.
        return (audioService != null) &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does nothing while currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Forced visible, so a stopped blink never leaves the label hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true if the device has a phone radio (or the type is unknown).
     * @return true if the device can take phone calls
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager =
          (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        final boolean hasPhone =
          telephonyManager == null ||
              telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    /**
     * Expanding the refresh action view shows progress; before the menu exists the request is only
     * recorded in startProgressPending.
     */
    private void updateRefreshItem() {
        boolean startProgress;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            // The menu is not ready yet; start once it is
            startProgress = true;
        }

        startProgressPending = startProgress;
    }

    /**
     * Collapses the progress and drops any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Responds to taps on playlist item.
     * @param itemIndex The 0-based index of the tapped item
     */
    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        final String eventName = getEventName();
        final String categoryName = getActivityTitleForAnalytics();

    }

    /**
     * Menu item ids carry the row index and group ids pick the action: 6 info, 1 ringtone (only
     * with a phone radio), 2 notification, 3 alarm, 4 share; onContextItemSelected reads both
     * back. An invalid row adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, Menu.NONE,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasCellularPhone()) {
                menu.add(1, itemIndex, Menu.NONE,
                  R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, itemIndex, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, itemIndex, Menu.NONE,
              R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, itemIndex, Menu.NONE,
              R.string.audio_context_menu_share);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the parent Activity class names.
     *
     * Returns:
     *  R.array.activity_000_classes
     * @return the array of parent classes for this activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from the activity_000_classes string array.
        final String[] parentClassNames =
            getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    /**
     * Returns the activity title for analytics.
     *
     * Returns R.string.Radio110032_activity_title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string that onCreate puts on the toolbar.
        final String activityTitleForAnalytics =
            getString(R.string.Radio110032_activity_title);

        return activityTitleForAnalytics;
    }

    // Returns the activity type for analytics.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /*
     * Returns whether this activity can reach its parent.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style name.
        return activityHelper.isReachable(this, "material");
    }

    // Returns whether this activity is a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returns false: this activity does not handle the custom window color.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Called when the toolbar color is ready.
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 from the swatch keeps the current controls background; bodyColor goes to
        // applyToolbarColors, where -1 again means the theme default.
        if (titleColor != -1) {
            controlsBackgroundColor = titleColor;

            // Set the background color
            final LinearLayout layout =
                findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen; if access is now granted and a
        // request is pending, the flow continues to the storage step, otherwise the pending
        // request is dropped. super runs for each code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Clear the pending settings
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as for an interrupted request, or a denial sets nothing; the
     * pending values are cleared for each code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the sound kinds in requestStorageAndSetSound. pendingTrackIndex holds
        // the item index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending settings
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Detect taps on the playback control buttons.
     * @param buttonView The tapped button
     */
    @Override
    public void onClick(View buttonView) {
        if (buttonView == null) {
            return;
        }

        final int id = buttonView.getId();

        // Play re-sends the list and asks the service to play its current index (0 when there is
        // no list) with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                final int playPosition =
                  (playlist != null) ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", playPosition);
                playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                final String eventName = getEventName();
                final String categoryName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent =
                             new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                             null,
                             this,
                             audioService.getClass());

                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise they
            // just move this list's own position and redraw, so the next play starts from the new
            // row.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent =
                  new Intent(audioService.getPreviousAction(),
                             null,
                             this,
                             audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                  (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row index set in onCreateContextMenu. -1 is not a row, so it goes to
        // super.
        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupID = item.getGroupId();

        // The item is stored as pending and showDialog(3) opens the progress dialog, whose
        // onPrepareDialog starts the fetch.
        if (groupID == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupID) {
            // Sound entries go through the write-settings screen first when access is missing,
            // then the storage permission. A disabled entry breaks out and still reaches the final
            // return true.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }

                    return true;
                }
                break;

            // Builds the text from the row's item, falling back to the app name when the text is
            // empty; a missing item shows a toast instead. Every outcome returns true.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    final AudioItem audioItem =
                      (playlist != null) ? playlist.getItem(itemIndex) : null;

                    if (audioItem != null) {
                        String listeningToText = getListeningToText(audioItem);

                        if (listeningToText.length() == 0) {
                            final String appName =
                              AppUtils.getAppName(this, appLabelId);

                            listeningToText =
                              getString(R.string.listening_to, appName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    }
                    else {
                        final int resId = (playlist != null) ?
                          R.string.error_could_not_get_selected_item :
                          R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // The play intent carries the row index, player type, playlist id, manager key prefix,
            // the title when present, and a PendingIntent that reloads the playlist file. Separate
            // IdGenerator request codes keep the two PendingIntents from resolving to one, since
            // extras do not distinguish otherwise equal intents.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final PendingIntent playPending;

                        // Queue a play request that runs when the item has downloaded
                        final int requestCode = IdGenerator.next();

                        final Playlist playlistAbdPlay = this.playlist;
                        final String trackTitle = audioItem.title;

                        final Intent intentAbdPlay =
                                new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);

                        intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", itemIndex);
                        intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

                        if (playlistAbdPlay != null) {
                            intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", playlistAbdPlay.id);
                        }

                        intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110032_PlaylistManager.getKeyPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.TITLE", trackTitle);
                        }

                        final Intent playlistLoadIntent =
                                Radio110032_PlaylistManager.createLoadIntent(this, "Radio110032_playlist.json");

                        intentAbdPlay.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // With flags 0, getService returns an existing matching PendingIntent or
                        // creates a new one.
                        playPending = PendingIntent.getService(this, requestCode, intentAbdPlay, 0);

                        if (playPending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            // A connected cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending play is sent to
                            // the cache service.
                            audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                        }
                        else {
                            // Start the cache service if it is not already running
                            final Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", playPending);
                            startService(cacheIntent);
                        }

                        final String eventName = getEventName();
                        final String categoryName = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download only, for downloadable non-stream items, either directly or by starting the
            // cache service with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs a connected cache service; without one it falls through to the
            // final return true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both play groups just play the row.
            case 14:
            case 15: {
                playTrack(itemIndex);

                final String eventName = getEventName();
                final String categoryName = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row that is the current item of the list the service
            // is playing.
            case 16:
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent pauseIntent =
                      new Intent(audioService.getPauseAction(),
                                 null,
                                 this,
                                 audioService.getClass());

                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent stopIntent =
                      new Intent(audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass());

                    startService(stopIntent);
                    return true;
                }
                break;

            // Resets the row's saved progress to 0; when the row is the current item of the
            // service's list, playback also stops. The method returns true in every case.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }

                        updateUi = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        updateUi = true;
                    }

                    if (updateUi) {
                        // Get adapter from recycler and refresh it
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            // Start the cache service if it is not already running
                            final Intent cacheIntent =
                                    new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Unknown groups go to super.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Back from the background with an expandable list, AdManager.refresh runs and the manager's
     * last status decides the next step: EXPANDED expands again, SAVED reloads with a 24 hour
     * limit, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status =
                    Radio110032_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with the START action and player type 3 unless already bound or binding,
     * then registers the three receivers with the in-process LocalBroadcastManager; the null
     * checks keep a receiver from being registered twice. broadcastManager is created in onCreate,
     * which runs first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                final Intent startIntent =
                  new Intent("com.fenvanix.northdakotausa.audio.action.START",
                             null,
                             this,
                             AudioService.class);

                startIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE",
                  3);

                bindService(startIntent, playlistConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter =
                    new IntentFilter(
                    "com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction(
              "com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioServiceFilter.addAction(
              "com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");

            audioServiceFilter.addAction(
              "com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction(
              "com.fenvanix.northdakotausa.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            final AudioServiceReceiver audioReceiver = audioServiceReceiver;

            if (audioReceiver != null) {
                broadcastManager.
                  registerReceiver(
                    audioReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
              new IntentFilter(
              "com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction(
              "com.fenvanix.northdakotausa.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            final SetRingtoneReceiver setReceiver = ringtoneReceiver;

            if (setReceiver != null) {
                broadcastManager.registerReceiver(setReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
              new IntentFilter("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            final PlaylistManagerReceiver playlistManagerReceiver = playlistReceiver;

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from a service already connected; on a fresh bind
        // onServiceConnected does it again.
        updateNowPlayingUi();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters the receivers, stops the progress loop and the blink, and nulls
     * trackTitleView and seekBar so later updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio110032_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater is halted here; the next start resumes it when playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        // The blink timer is halted and the time shown; the next start rebinds the service, which
        // resumes the blink when paused.
        stopBlinking();
    }

    /**
     * Cancels any info fetch and drops the service and pending item before super.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves this activity's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The dialog scroll is read from the live
        // view only while the dialog shows; otherwise no TrackInfoScrollY is stored and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            // Stored only while a fetch is pending, so onCreate reads null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        /*
         * Remember the track info dialog scroll position
         */
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position and playback state
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Shows or refreshes program dialogs.
     * @param dialogId identifies which dialog to show or refresh
     * @param dialog The dialog to refresh
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        // Dialog 2 is refilled on each show from the trackInfo fields: a section's heading,
        // divider and text show only for a non-empty value and are hidden otherwise. Dialog 3
        // starts the info fetch for pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView =
                      trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String trackName = trackInfoTitle;

                        // An empty title shows a placeholder string instead of a blank line.
                        if (trackName == null ||
                            trackName.length() <= 0) {
                            trackName = getString(R.string.track_has_no_title);
                        }

                        textView.setText(trackName);
                    }

                    View infoView =
                      trackInfoView.findViewById(R.id.artist_heading);

                    View lineView =
                      trackInfoView.findViewById(R.id.artist_line);

                    textView =
                      trackInfoView.findViewById(R.id.artist_text);

                    boolean showArtist = false;

                    if (trackInfoArtist != null) {
                        showArtist = trackInfoArtist.length() > 0;
                    }

                    if (showArtist) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    boolean showAlbum = false;

                    if (trackInfoAlbum != null) {
                        showAlbum = trackInfoAlbum.length() > 0;
                    }

                    if (showAlbum) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    boolean showYear = false;

                    if (trackInfoYear != null) {
                        showYear = trackInfoYear.length() > 0;
                    }

                    if (showYear) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    boolean showShoutcastInfo = false;

                    if (trackInfoShoutcast != null) {
                        showShoutcastInfo = trackInfoShoutcast.length() > 0;
                    }

                    if (showShoutcastInfo) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View heading =
                      trackInfoView.findViewById(R.id.description_heading);

                    final View descriptionLine =
                      trackInfoView.findViewById(R.id.description_line);

                    final TextView bodyText =
                      trackInfoView.
                        findViewById(R.id.description_text);

                    boolean showDescription = false;

                    if (trackInfoDescription != null) {
                        showDescription = trackInfoDescription.length() > 0;
                    }

                    if (showDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (bodyText != null) {
                            bodyText.setText(trackInfoDescription);
                            bodyText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                              trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.
                                          scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null) {
                // Live streams are queried with StreamInfoTask unless the uri equals lastBadHtml,
                // in which case the dialog opens at once with empty stream info.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackInfoKey(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;

                        final StreamInfoTask.Listener infoListener =
                        new Radio110032StreamListener(this, pendingItem);

                        final StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        // trackInfoTask is set before execute so cancelling the progress dialog
                        // can stop the query.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = pendingItem;

                    final TrackInfoCallback mediaInfoListener =
                            new Radio110032TrackInfoCallback(this, pendingItem);

                    // Items bundled as assets are read through an asset file descriptor; all
                    // others are fetched remotely by uri.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(mediaInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFile = pendingItem.uri;
                            String assetDir =
                              playlist != null ? playlist.folder :
                              "Radio110032/radio_playlist_481913_504518_110032";

                            // Assets inside a folder are opened as "folder/uri". A null or empty
                            // folder opens the uri as given. Before the playlist is loaded, the
                            // expander's folder is used.
                            if (assetDir != null && !"".equals(assetDir)) {
                                assetFile = assetDir + "/" + assetFile;
                            }

                            assetInfoTask.execute(
                                new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                        }
                        catch (IOException e) {
                            // On failure the info dialog still opens with the item's title and
                            // description, and the pending item is cleared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio110032ShowTrackInfoTask(this, pendingItem));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(mediaInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else {
                // With nothing pending, for example after the fetch was cancelled, the progress
                // dialog is removed instead of being left on screen, and the failure is reported.
                if (uiHandler != null) {
                    uiHandler.post(new Radio110032ErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set-up order: broadcast manager, toolbar title, control bar, button listeners, recycler,
     * saved state, launch intent, playlist source, volume stream, ads, rotation and toolbar
     * colors. refreshAdapter runs here only when the list is built from resources; a loaded list
     * reaches the adapter through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Radio110032_activity_title);

        final ViewStub controlStub =
                findViewById(R.id.music_controls);

        // The stub is inflated with the radio control layout; if inflation gives no view the stub
        // is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            controlStub.setInflatedId(View.NO_ID);

            final View controls = controlStub.inflate();

            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler view is required; a null result from findViewById here would throw on this
        // call.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameRes(this);
        }

        boolean hasInfo = false;

        // Get saved state
        if (savedInstanceState != null) {
            showingTrackInfo =
              savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem =
                savedInstanceState.getParcelable("GettingTrackInfo");

            // hasInfo records that an info fetch was running when the activity was torn down.
            if (pendingTrackItem != null) {
                hasInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text to the view as well as to the field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get command from intent, if present
        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification =
              intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start that did not come from the notification
        autoPlayOnStart =
            (savedInstanceState == null) && !fromNotification;

        // When the manager is idle: an expandable list is loaded, with a max age of 0 instead of
        // 24 hours if track info was showing or pending; otherwise the list is built straight from
        // the resource arrays with repeat OFF and shuffle from getPlaylistMode.
        if (!Radio110032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
              Playlist.isExpandable(
                this,
                R.array.Radio110032_track_types,
                R.array.Radio110032_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist((showingTrackInfo || hasInfo) ? 0 : 86400000L);
            }
            else {
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.folder = "Radio110032/radio_playlist_481913_504518_110032";

                final Playlist.PlaylistExpander resourceBuilder =
                        builder.fromResources(
                              this,
                              R.array.Radio110032_track_files,
                              R.array.Radio110032_track_titles,
                              R.array.Radio110032_track_descriptions,
                              R.array.Radio110032_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                this.playlist = resourceBuilder.build();

                // Show the list and start playback
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes whether the list is expandable
            // and needs the refresh action, while a recreated activity keeps the restored values;
            // an expansion in progress shows refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                  Playlist.isExpandable(
                    this,
                    R.array.Radio110032_track_types,
                    R.array.Radio110032_track_files);
            }

            if (Radio110032_PlaylistManager.isExpanding(this)) {
                // If list is being expanded, show the refresh progress
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).
                  getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Creates program dialogs.
     * @param dialogId identifies which dialog to create
     * @return The dialog created
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 holds the inflated track info layout and clears showingTrackInfo on OK or
        // cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops a running fetch,
        // clears the pending item and removes the dialog so the next showDialog(3) creates a new
        // one; with no task running, cancel only dismisses it.
        final Dialog dialog;

        switch (dialogId) {
            case 2:
                trackInfoView =
                  LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);

                dialog =
                  new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(
                          DialogInterface dialog, int which) {
                          showingTrackInfo =
                                false;
                      }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo =
                              false;
                    }
                })
                .create();
                break;

            case 3:
                final ProgressDialog progressDialog =
                  new ProgressDialog(this);

                progressDialog.setMessage(
                  getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Initializes and displays the options menu.
     * @param menu The options menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when visible. The refresh item is kept only when
        // needRefreshAction is set, and progress requested before the menu existed starts now;
        // otherwise refreshMenuItem is cleared and the item removed.
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem =
                    menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (startProgressPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Responds when the options menu is about to be shown.
     * @param menu The menu to show
     * @return true if successful
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Responds when a new ad has just been loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        // Each delayed ad load fills the content ad container again.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Responds to menu item taps.
     * @param item The menu item tapped
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with handled false also go to super; the shuffle items apply their mode and
        // still pass on, and the repeat items pass on only when there is no list.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                  R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll and state are saved before the list is rebuilt, so refreshAdapter can
                // scroll back.
                savePlaybackState();

                expandPlaylist();

                final String eventName = getEventName();
                final String categoryName =
                  getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String listeningToText = "";

                // Share text preference: the service's now-playing text when it has a track,
                // skipping the no-track string, plus the uri for remote items; else this list's
                // current item; else the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(
                        getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem =
                      audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }

                        listeningToText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {
                    final String appName = AppUtils.getAppName(this, appLabelId);

                    listeningToText =
                        getString(R.string.listening_to, appName);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                      new Intent(audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The only place seekBar is looked up.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing unless this list is the service's. The title is written only while
     * trackTitleView is null, which playTrack and onStop arrange. When playing, the progress loop
     * is removed from both views before one copy is posted, so repeated calls do not start
     * parallel loops.
     */
    private void updateNowPlayingUi() {
        if (audioService != null &&
            isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                setCurrentTimeText((position != -1) ?
                                TimeFormat.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        currentTimeView.
                          postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                // Show 0:00
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current list into the manager's static slot before the SAVE request for the
     * playlist file; PlaylistManagerReceiver listens for PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Radio110032_PlaylistManager.class);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110032_playlist.json");

        Radio110032_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }
}
