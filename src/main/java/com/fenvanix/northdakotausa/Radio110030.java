/*
 * Drives a list screen for one fixed radio playlist: it builds or loads the playlist, shows it in
 * a RecyclerView, and controls playback by sending intents to a bound AudioService. Loading and
 * expansion run in Radio110030_PlaylistManager, which reports back with local broadcasts. The
 * built Playlist itself travels through that class's static shared slot, so setSharedPlaylist is
 * called before each request is started. Service state, position and title broadcasts are applied
 * only while the service plays a list matching this one. Receivers and the service binding are set
 * up in onStart and torn down in onStop, and whichever of playlist or service arrives second
 * triggers any pending auto-play.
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

public class Radio110030 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color last taken from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Applies AudioService broadcasts to the buttons, time text, seek bar and title. Every action
     * is dropped unless the service currently plays a list matching this activity's playlist, so
     * playback started from another screen never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisList()) {
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                String  state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // senders must always include it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, any pause blink is stopped with the time left visible, and
                    // the seek bar and clock are reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset. The title is blanked unless it already reads the
                    // no-track string, which is then left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (nowPlayingText != null) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // refreshPlaybackUi re-reads title and position from the service and restarts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Only Paused starts the blink of the time text; Preparing, Stopped and
                    // Playing each stop it and leave the view visible.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change can move the highlighted row, so the whole list is redrawn.
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar progress; for
                    // example 83000 sets progress 83000 and the clock text TimeFormat gives for
                    // that value.
                    int pos = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }

            } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the no-track string. A non-empty text that
                // arrives while the service is stopped is replaced by an empty title, unless the
                // shown title is null or already the no-track string, in which case the new text
                // is shown.
                String text = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (nowPlayingText != null) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the results of the load, expand and save requests sent to
     * Radio110030_PlaylistManager. The new Playlist is not in the intent; it is read from the
     * manager's shared slot, which the next expandPlaylist or savePlaylist call replaces.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playThis is decided before the field is replaced, because it compares the
                // service's list with the old playlist; it is also true when the service has no
                // list yet. When true, the service is switched to the new object so playback
                // continues on it.
                boolean playThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded list always gets repeat OFF and the stored shuffle mode, whatever modes
                // the file held.
                Playlist.RepeatMode repeat   = getRepeatModeOff();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Radio110030_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode  = shuffle;
                    // syncPlaylist carries the service's current track into the new list before
                    // the adapter shows it; savePlaylist then writes the list back to the JSON
                    // file through the manager.
                    syncPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playThis) { // Keep playing when playlist is replaced
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi only restarts progress while playing, so a service paused
                    // on this list needs the blink started here.
                    if (audioService != null && isPlayingThisList() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resource arrays instead;
                // that result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for a loaded list, but without saving here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean playThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat   = getRepeatModeOff();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Radio110030_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode  = shuffle;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (playThis) { // Keep playing when playlist is replaced
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared slot is empty, so the spinner is always stopped by an
                // expand result.
                stopRefreshSpinner();

            } else if ("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus. Only a failed
                // expansion needs action: it stops the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Data
    private Playlist   playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheSession;
    // Execution
    private boolean   configChanging;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays set after a
     * disconnect and is cleared only in onDestroy, so a null here means the first connection has
     * not happened yet.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once connected; bindRequested is set as soon as bindService is
     * called, so onStart does not bind twice while waiting and onStop unbinds even when the
     * connection never completed.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * autoPlayIndex holds the "AutoPlayTrack" extra (-1 for none) and autoPlayPending asks for the
     * first track; both are consumed once by updateAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    private int     autoPlayIndex = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int     rotation = -1;
    /**
     * Gate the ringtone, notification and alarm entries of the context menu and their handlers;
     * they start false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Gate the per-track share entry and the share item of the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Cache service instance from cacheConnection; it may be null, and the cache actions then fall
     * back to intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation pass, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast;
    // UI
    private String    nowPlayingText;
    /**
     * Views are looked up lazily. titleView and seekBar are cleared in onStop and found again on
     * return; a null titleView also tells refreshPlaybackUi to reload the title.
     */
    private TextView  titleView;
    private TextView  timeCurrentView;
    private SeekBar   seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Whether the track resource arrays need expansion; decides between loading the saved playlist
     * file and building the list inline, and whether onStop and onRestart save or refresh it.
     */
    private boolean   expandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is set only when the menu is built with needRefresh; refreshSpinning remembers a
     * spinner requested before that item existed.
     */
    private MenuItem  refreshItem;
    private boolean   refreshSpinning;
    private boolean   needRefresh;   // Whether refresh is ever needed
    // Dialog
    boolean showingInfo;
    /**
     * View inflated for the track-info dialog, used again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and reapplied when the description
     * is shown.
     */
    int infoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty one hides its whole section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is saved across recreation, and a non-null value tells
     * onPrepareDialog to start a fetch.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled from the wait dialog's cancel listener or in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Volatile, so a write from any thread is visible to the main thread; a live stream whose uri
     * equals this value skips the fetch.
     */
    volatile String lastBadHtml;
    // Theme color
    int appLabelId = -1;
    /**
     * Initial colors, kept when the toolbar theme attribute does not resolve.
     */
    private int themeColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * Pending ringtone request, kept across the settings screen or the permission prompt: action
     * code 1 (ringtone), 2 (notification) or 3 (alarm) and the track index; -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Phase of the pause blink; flipped on every tick.
     */
    private boolean blinkVisible;

    // Handler used to post commands to the main application thread
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // blinkVisible starts false, so the first tick hides the time text and the next one
            // shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while playing, so it
     * stops by itself on pause or stop. It posts through the seek bar when present and through the
     * time view otherwise; refreshPlaybackUi and onStop remove it from both views.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int timeMSec = audioService.getPosition();
                // -1 means the service has no position; the bar gets -1 and the clock reads 0:00.
                if (timeMSec != -1) {
                    seekBar.setProgress(timeMSec);
                    setTimeText(TimeFormat.format(timeMSec));
                } else {
                    seekBar.setProgress(timeMSec);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }

            int timeMSec = audioService.getPosition();
            if (timeMSec != -1) {
                setTimeText(TimeFormat.format(timeMSec));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
    };


    // Local Methods

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers switch on which; back or an outside
        // touch calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks the user to open the system
     * screen that grants WRITE_SETTINGS to this package. Request code 50 marks that return;
     * declining or cancelling the prompt clears the pending state.
     */
    private void requestWriteSettings(int code, int index) {
        pendingRequestCode = code;
        pendingTrackIndex  = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        startActivityForResult(i, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The grant is read back through canWriteSettings rather than from resultCode; when it
        // holds and a request is pending, the ringtone flow resumes at the storage-permission
        // step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startRingtoneAction(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. When missing, the permission
     * request uses the action code (1, 2 or 3) as its request code, so onRequestPermissionsResult
     * knows which sound type to set and reads the track from pendingTrackIndex. With the
     * permission already held, the sound is set at once and the pending state cleared.
     */
    private void startRingtoneAction(int code, final int index) {
        pendingRequestCode = code;
        pendingTrackIndex  = index;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown first when the platform reports that a rationale
            // should be shown for this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110030.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending state.
            switch (code) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the maximum-age
     * extra; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.action.LOAD",
                null, this, Radio110030_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110030_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; true for any other. DIALOG_WAIT
     * uses it to decide whether to fetch stream data.
     */
    private boolean isNewHtml(String uri) {

        if (uri != null) {
            return !uri.equals(lastBadHtml);
        } else {
            return false;
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The UI work is posted to handler, which was created with the activity on its thread, so a
     * caller on a worker thread is served too. metadataTask and pendingItem are cleared first,
     * marking the fetch finished, so a later cancel of the wait dialog does nothing.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        metadataTask = null;
        pendingItem  = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);

                    String shoutcastInfo = "";

                    // Statistics are added only for a result that is not the StreamInfo.empty()
                    // instance. For example a stream title "Live" makes infoTitle the item title,
                    // two line breaks, then "Live".
                    if (result != null && result != StreamInfo.empty()) {

                        String eol = System.getProperty("line.separator");

                        if (result.getStreamTitle().length() > 0) {
                            infoTitle = item.title + eol + eol + result.getStreamTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // (non-zero status is online), current and unique listeners, peak, maximum
                        // and bitrate.
                        String status = getString(result.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastInfo = status;

                    } else {
                        infoTitle = item.title;
                    }

                    infoShoutcast = shoutcastInfo;
                    // These items carry no artist, album or year here, so those sections stay
                    // hidden in the dialog.
                    infoArtist   = "";
                    infoAlbum    = "";
                    infoYear     = "";
                    infoDescription = item.description;

                    // A new dialog opens at the top; showDialog triggers onPrepareDialog, which
                    // fills the view from these fields.
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. Without a title it uses the uri, or nothing. With a title it adds
     * whichever of artist, album and year are present in brackets, comma-separated, then the uri
     * for a remote item. Example: title "Morning", artist "KX", year "2001", no album, remote uri
     * U gives "Morning (KX, 2001) U". The result always goes through the listening_to string.
     */
    private String describeItem(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                boolean hasArtist,
                        hasAlbum,
                        hasYear;
                String  artist = item.artist,
                        album  = item.album,
                        year   = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum  = album  != null && album.length()  > 0;
                hasYear   = year   != null && year.length()   > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * With the menu item present it expands the item's action view and leaves the flag false;
     * before the menu exists it sets refreshSpinning, so onCreateOptionsMenu starts the spinner
     * once the item is there.
     */
    private void startRefreshSpinner() {

        boolean setup = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            setup = false;
        }
        refreshSpinning = setup? true : false;
    }

    /**
     * Also clears a spinner request that was still waiting for the menu.
     */
    private void stopRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Creates the TrackListAdapter on first use and otherwise swaps the playlist into it, then
     * scrolls to the row savePosition stored (0 when none). This and onServiceConnected both
     * consume the auto-play request, so playback starts once playlist and service are both
     * present, whichever came last.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row-click listener and context-menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110030));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playThis = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another list, so
                // auto-play never interrupts current playback or a paused track of this list. Both
                // request flags are cleared whether or not playback started.
                if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Finds the time view lazily, so it also works after onStop or before the controls were
     * touched.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index current, hands the playlist to the service and starts its play action for
     * that index. The service is contacted only when the adapter returns an item for the index, so
     * a bad index or missing adapter starts nothing; recyclerView itself must already exist.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null?  adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);  // False because we start playback here
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
                startService(playIntent);

                titleView = null;  // So we will pick the current title from AudioService
                // Without a binding yet, binding with the play intent lets onServiceConnected
                // refresh the controls; with one, they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:            resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:        resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:               resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True for any phone type other than none, and also when no TelephonyManager is returned;
     * decides whether ringtones may be set.
     */
    private boolean hasTelephony() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Build.VERSION_CODES.M no runtime grant for system settings exists, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Uses Playlist.matches, so the service may hold a different object for the same list and
     * still count.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Records the text in nowPlayingText even when no view is found, so it is saved in
     * onSaveInstanceState and compared by the receivers.
     */
    private void setTrackTitle(String text) {

        nowPlayingText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Play and pause swap places: pause shows only when playing is passed and the service plays
     * this list, otherwise play shows. For example, with another list playing, play stays visible
     * here.
     */
    private void updateControls(boolean playing) {

        boolean showPause = false;
        if (playing && isPlayingThisList()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, with no playlist, for an invalid
     * index, for a live stream, or for a ringtone on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                String folder = playlist.folder;
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this,text, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A color of -1 means the toolbar theme's primary color; if that theme attribute does not
     * resolve, themeColor keeps its previous value. highlightColor gets the theme's accent color
     * and is only stored; the play, pause and stop icons and both text views are tinted with
     * themeColor.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = color;
        }
        highlightColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        img = findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the expander settings before
     * starting the manager, which is asked to fill it from the four track resource arrays and save
     * it to the JSON file afterwards. The reply is PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.fenvanix.northdakotausa.Radio110030.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio110030_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110030/" +
                "radio_playlist_481913" +
                "_504518" +
                "_110030";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio110030_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110030_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110030_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110030_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110030_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                "Radio110030_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Reads the stored mode name; valueOf throws if that name is not a ShuffleMode. Without a
     * stored name it falls back to this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null? prefs.getString(PREFERENCE_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode mode = modeName != null? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Always OFF; the receivers use it so every loaded or expanded list starts without repeat.
     */
    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this playlist and to whichever list the service holds, even another
     * screen's, then stores the name with a synchronous commit so getShuffleMode returns it next
     * time. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl = audioService != null? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Passes the mode to the service, sets it on this playlist and stores its name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One named preference file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lowercases the literal, giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION); the
     * caller commits.
     */
    private void saveItemPosition(SharedPreferences.Editor editor) {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            editor.putInt("listIndex", index);
        }
    }

    /**
     * Writes into getPreferences, private to this activity: the list row, the playlist's
     * player-state name and its current index. Nothing is written without a layout manager. Called
     * from onPause and before a manual refresh.
     */
    private void savePosition() {

        if (layoutManager != null) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    saveItemPosition(editor);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Connection to AudioService, bound from onStart and from playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the cache connection uses
            // the same binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // refreshPlaybackUi covers playing; a service paused on this list gets the blink here.
            if (audioService != null && isPlayingThisList()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // Adopting the service's object makes this screen and the service share one
                // Playlist, so the current index stays the same in both; the adapter is pointed at
                // it too.
                if (pl != null && pl.size() != 0) {
                    // Use the service's playlist when it matches this list
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // No playlist; obtain current playlist from the UI
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in updateAdapter, pending auto-play starts only when the service is stopped,
                // or paused on another list.
                boolean playThis = playlist.matches(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    // Play specific track
                    if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex   = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the current cache file and loads this
     * screen's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110030_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records with this playlist and the
     * player state, returning Boolean true when any record changed. It reads activity, which has
     * to be set before execute. The loop checks isCancelled, so the cancel in onStop ends it
     * early, and onPostExecute then skips the redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio110030 activity;

        @Override
        protected final Object doInBackground(Object... unused) {

            boolean changed    = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled(),
                        autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // Only when this list is playing is there a current item; otherwise
                    // AudioItem.empty() is compared, and the current-item updates below do not
                    // run.
                    boolean playingThisList  = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =  playingThisList? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(currentItem);

                            // A track without a cache record skips the record checks and only gets
                            // the player-state update below.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while caching is
                                    // enabled and the cached file still exists.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed   = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items that are downloadable and not live are queued
                                // again, but only while auto-download is on.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !current) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (playingThisList && current) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService service = activity.audioCacheService;
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    service.setStatus(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    AudioCacheService service = activity.audioCacheService;
                                    CacheItem.CacheState  state = CacheItem.CacheState.PAUSED;
                                    service.setStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected AudioService only the download checks run; no play
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean available = cacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                    } else {
                                        // A downloaded record whose file is still present needs no
                                        // change, so changed is left as it was.
                                        continue;
                                    }

                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so AsyncTask can hand it to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            if (isCancelled()) {
                return;
            }
            boolean changed = ((Boolean) result).booleanValue();
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Does nothing unless the service plays this list. With a track loaded it writes the current
     * position and, while playing, removes the progress loop from both views before posting it
     * again, so only one chain runs. Without a track the clock reads 0:00. The play and pause
     * buttons are updated in both cases.
     */
    private void refreshPlaybackUi() {

        if (audioService == null || !isPlayingThisList()) {
            return;
        }

        if (audioService.hasTrack()) {
            // Refresh the title when the title view has been reset
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int timeMSec = audioService.getPosition();
            String timeText = timeMSec != -1? TimeFormat.format(timeMSec) : "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressRunnable);
                if (seekBar != null) {
                    seekBar.removeCallbacks(progressRunnable);
                }
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list
    void syncPlaylist(Playlist pl) {

        if (audioService == null || pl == null) {
            return;
        }
        // With no service list, pl is handed over as is. When the service's list is this screen's
        // playlist by sameAs, only the player state is copied. When it is some other list, pl is
        // handed over only if it matches that list; otherwise the method returns without touching
        // the service.
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.ensureLoaded();
            if (!current.sameAs(playlist)) {
                if (!current.matches(pl)) {
                    return;
                }
                // The service's current track is carried over: its index is kept if that slot
                // still holds the service's current item, otherwise the item is looked up in pl by
                // item, then by uri. Example: service at index 4 playing X, pl holding X at 6, so
                // pl's current index becomes 6; not found gives -1 and pl keeps its index.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = pl.indexOf(item);
                        if (index == -1) {
                            index = pl.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (pl.isValidIndex(index)) {
                    pl.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, so a paused or playing state
            // survives the swap.
            pl.playerState = audioService.getState();
        }
        audioService.setPlaylist(pl);
        audioService.playerType = 3;
    }

    /**
     * Puts this playlist in the manager's shared slot before starting the manager, which is asked
     * to write it to the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.fenvanix.northdakotausa.Radio110030.PlaylistManager.action.SAVE",
                null, this,
                Radio110030_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110030_playlist.json");
        Radio110030_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT       = 3;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    // UI Handlers

    @Override
    public void onItemClick(final int index) {

        // A row tap plays that track; a negative index is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {

        // Each entry stores its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track index in the item id, and onContextItemSelected decodes
        // both. An invalid index adds no entries.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 with no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                        (playlist != null? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this list; otherwise
            // only the current position within this list moves and the rows are redrawn, without
            // playing.
            if (isPlayingThisList()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisList()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index given when the menu was built, and the group id selects
        // the action; -1 is not a track entry and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Setting pendingItem before showDialog(DIALOG_WAIT) makes onPrepareDialog start
                // the metadata fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;

            case 1:
                // Each sound type needs the write-settings grant first; without it
                // requestWriteSettings parks the request and onActivityResult resumes it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;


            case 4:
                if (shareAllowed) {
                    // The description goes out as plain text through an ACTION_SEND intent; an
                    // unknown index or missing playlist shows a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String listening = describeItem(shareItem);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups 14 and 15 both play the track.
            case 14:

            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the index is the current track of the list
            // the service plays.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Group 18 resets the track's cached playback progress to 0, first stopping playback
            // when it is the current track of this list; the rows are redrawn if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean manuallyStopped = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Current track will be manually stopped
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        manuallyStopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        manuallyStopped = true;
                    }
                    if (manuallyStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Group 11 downloads and then plays. The play PendingIntent carries the
                        // track index, playlist id, manager prefix, title and a nested
                        // PendingIntent that reloads the playlist file. Fresh IdGenerator request
                        // codes keep it from matching an earlier PendingIntent, which the platform
                        // would reuse.
                        int requestCode = IdGenerator.next();
                        String title = cacheItem.title;
                        Intent contentIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY",
                                null, this, AudioService.class);
                        contentIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
                        contentIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                        contentIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", playlist.id);
                        contentIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110030_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            contentIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110030_PlaylistManager.createLoadIntent(this,
                                "Radio110030_playlist.json");
                        contentIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent   = PendingIntent.getService(this, requestCode,
                                contentIntent, 0);
                        if (intent != null) {
                            // Without a connected cache service the request is sent as a DOWNLOAD
                            // intent carrying the autoplay PendingIntent; otherwise the service
                            // method is called directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(cacheItem.uri, false, true, intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing; live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(cacheItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Group 13 cancels a download, and only with the cache service connected.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            case 19:
                // Group 19 deletes the cached file, through a DELETE intent when the cache service
                // is not connected.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When allowed, share is always shown on the bar with its icon; otherwise it is removed.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when the playlist can be refreshed; a spinner requested
        // before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Stop needs no playlist match; it stops whatever the service plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved first, so updateAdapter can scroll back once the expanded
            // list arrives.
            case R.id.refresh:
                savePosition();

                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // Without a playlist the repeat items change nothing and go on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Share text: the service's now-playing text, unless empty or the no-track string,
                // plus the uri of a remote current item; with no service track, the playlist's
                // current item through describeItem; with neither, listening_to with the app name.
                // The service branch covers whatever list the service plays.
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listening.length() > 0) {
                            listening = listening + " ";
                        }
                        listening = listening + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    listening = describeItem(shareItem);
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            }


        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {

        // A bgColor of -1 leaves the controls bar as it is; a bodyTextColor of -1 makes
        // applyThemeColor use the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The list position and current track are stored on every pause.
        savePosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it while the screen
        // is kept across a configuration change.
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Check which request we're responding to

        switch (requestCode) {
            // Codes 1 to 3 are the action codes startRingtoneAction used as request codes; the
            // track comes from pendingTrackIndex. A denied or empty result sets nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        // Screen type reported for analytics.
        return "Radio";
    }


    // AndromoActivity method stubs

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110030_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved as a Parcelable, so onCreate knows an info fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is open;
        // otherwise no offset is saved.
        if (showingInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // Spinner request, refresh availability and expandability are restored in onCreate, so the
        // menu and spinner match after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // For an expandable list, returning to the screen re-expands it when the manager's last
        // status is EXPANDED, or reloads the file with the one-day maximum age when it is SAVED;
        // other statuses do nothing.
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio110030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_RELOAD_MILLISECS);
            }
        }
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the screen is kept across a configuration change; onPause clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start, so a change made on another screen applies on return.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binding uses the START action with player type 3; bindRequested blocks a second bind
        // until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager only if not yet present; onStop
        // unregisters and clears all three, keeping registrations paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day; the product is computed in int and stays well
     * below Integer.MAX_VALUE before widening to long.
     */
    private static final long    PLAYLIST_RELOAD_MILLISECS = 24 * 3600 * 1000;
    /**
     * Keys in the getPrefs file for the shuffle and repeat modes.
     */
    private static final String  PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String  PREFERENCE_REPEAT_MODE   = "REPEAT_MODE";


    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (expandable) {
            if (!Radio110030_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling with interrupt lets the cache pass end; its loop also checks isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also needed when a bind was requested but not yet connected, since
        // bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound  = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The rebind in onStart restarts the blink when paused and the progress when playing.
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // These references are dropped so they are looked up again on return; a null titleView
        // also makes refreshPlaybackUi reload the title.
        titleView       = null;
        seekBar         = null;

        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110030_activity_title);

        boolean showProgressDialog = false;

        // The controls stub is replaced by the radio controls layout; NO_ID keeps the inflated
        // root's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons all route to onClick.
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

        // recyclerView must exist in the layout; other methods use it without a null check.
        recyclerView  = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label id has not been loaded yet.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameRes(this);
        }

        // Restores what onSaveInstanceState stored; a saved pendingItem marks an interrupted info
        // fetch.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showProgressDialog = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh     = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable      = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // The "AutoPlayTrack" extra picks a track to play. Otherwise a fresh launch that did
            // not come from a notification plays the first track once playlist and service are
            // ready; a recreated screen does not.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // This screen starts its own load or build only while the manager is idle; otherwise the
        // running job's broadcast delivers the list.
        if (!Radio110030_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable   = Playlist.isExpandable(this,
                    R.array.Radio110030_track_types, R.array.Radio110030_track_files);

            // An expandable list is loaded from the saved file first, with the one-day maximum
            // age, or 0 when an info dialog was open or being fetched; PLAYLIST_NOT_LOADED then
            // leads to expandPlaylist.
            if (expandable) {
                needRefresh  = true;
                // Use cached playlist of URL's and titles until new one has been retrieved
                loadPlaylistFile(showingInfo || showProgressDialog? 0 : PLAYLIST_RELOAD_MILLISECS);
            } else {
                // Generate playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110030/" +
                        "radio_playlist_481913" +
                        "_504518" +
                        "_110030";
                // Built straight from the four parallel resource arrays with the same folder, id
                // and modes expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio110030_track_files,
                        R.array.Radio110030_track_titles,
                        R.array.Radio110030_track_descriptions,
                        R.array.Radio110030_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still works out expandability; a recreated
            // screen keeps the restored flags.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Radio110030_track_types, R.array.Radio110030_track_files);
                needRefresh = expandable;
            }


            if (Radio110030_PlaylistManager.isExpanding(this)) {
                // Currently expanding a playlist; show the spinner.
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is read from the display; it stays -1 if no display is returned.
        Display  display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's color; onToolbarSwatchReady may
        // recolor later.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running metadata fetch; the service was already unbound in onStop, and its
        // reference is dropped here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated each time the dialog is created and kept in infoView
                // for onPrepareDialog; OK and cancel both mark the dialog closed.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAIT:
                // Cancelling cancels the fetch and removes the dialog, so the next request builds
                // a fresh one; after a finished fetch metadataTask is null and cancelling does
                // nothing.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem  = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {

        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every show; the fields come from showTrackInfo or from the restored
                // state.
                if (!showingInfo || infoView == null) {
                    return;
                }
                View      view;
                TextView  textView;
                view = infoView.findViewById(R.id.title_text);
                if (view != null) {
                    textView = (TextView) view;
                    // An empty title shows the no-title string instead.
                    String title = (infoTitle != null && infoTitle.length() > 0)? infoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View     headingView;
                View     lineView;
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its text is non-empty.
                headingView = infoView.findViewById(R.id.artist_heading);
                lineView    = infoView.findViewById(R.id.artist_line);
                textView    = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoView.findViewById(R.id.album_heading);
                lineView    = infoView.findViewById(R.id.album_line);
                textView    = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoView.findViewById(R.id.year_heading);
                lineView    = infoView.findViewById(R.id.year_line);
                textView    = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView    = infoView.findViewById(R.id.shoutcast_line);
                textView    = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoView.findViewById(R.id.description_heading);
                lineView    = infoView.findViewById(R.id.description_line);
                textView    = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // before layout there is no content height to scroll into.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;


            case DIALOG_WAIT:
                // With no pending item, as after a finished or cancelled fetch, the dialog is
                // removed and the failure reported. The removal is posted so it runs after
                // showDialog has shown the dialog.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Radio110030ErrorTask(this));
                    }
                    return;
                }

                // A live stream gets stream statistics through StreamInfoTask unless its uri
                // equals lastBadHtml, in which case the dialog shows the item without them.
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener shoutcastListener = new Radio110030StreamListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio110030TrackInfoCallback(this, item);
                    // Bundled assets are read through an AssetFileDescriptor; any other item is
                    // fetched by uri with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            // Asset paths get the playlist folder as a prefix when one is set;
                            // before the playlist is loaded, the expander's folder is used.
                            String folder = playlist != null? playlist.folder : "Radio110030/" +
                                    "radio_playlist_481913" +
                                    "_504518" +
                                    "_110030";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws for a missing asset or one stored compressed in the
                            // package; the catch then clears the fetch state and posts
                            // Radio110030ShowTrackInfoTask.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio110030ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;

        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
