/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives playback by sending
 * intents to a bound AudioService while local broadcasts report its state back. onCreate either
 * builds the playlist straight from resource arrays or, when Playlist.isExpandable says so, asks
 * Radio110027_PlaylistManager to load a saved copy; PlaylistManagerReceiver then adopts the loaded
 * or expanded playlist and syncs it into the service. onStart binds the service and registers
 * three receivers, and onStop undoes both after saving an expandable playlist. The playlist field
 * is shared by the list adapter, the service and the receivers, and isPlaybackActive gates most UI
 * updates on the service holding a matching playlist. Track info, sound settings, sharing and
 * cache actions run from the list's context menu, with permission steps parked in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.fenvanix.northdakotausa;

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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for its own control buttons and receives row clicks and context-menu
 * creation from TrackListAdapter, so every user action on the list arrives here as a track
 * position.
 */
public class Radio110027 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity of the
     * "material" kind can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Set true while the framework asks for a non-configuration instance and cleared again by the
     * next onPause, so it is true only between those two calls.
     */
    private boolean retainingConfig;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made elsewhere takes effect
     * the next time the screen becomes visible.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;

    /**
     * Set when the binder connects and cleared in onDestroy; onServiceDisconnected leaves it in
     * place, so null checks here guard only against the not-yet-connected and destroyed cases.
     */
    private AudioService audioService;
    /**
     * True only between a successful connection and onStop or a disconnect; prev and next use it
     * indirectly through isPlaybackActive rather than reading it.
     */
    private boolean serviceBound = false;
    /**
     * Raised before each bindService call and cleared only in onStop, never on connection, so
     * onStart does not issue a second bind while one is pending and onStop unbinds whenever any
     * bind was issued.
     */
    private boolean serviceBinding = false;
    /**
     * Reconciles the activity's playlist with whatever the service already holds, then runs any
     * autoplay that onCreate asked for; it runs each time the binding connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // The binder's serviceRef is dereferenced here, and the result can be null, which the
            // checks below and in refreshNowPlayingUi tolerate.
            ServiceBinder binder = (ServiceBinder) iservice;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it only draws anything if the service
            // already holds a playlist matching ours.
            refreshNowPlayingUi();

            if (audioService != null) {
                // onStop stopped the blink timer, so a rebind to a paused session of this playlist
                // restarts the blinking clock.
                if (isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply given ours with autoplay
                // turned off, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // The adapter must be pointed at the same object, or row highlighting
                        // would follow the activity's old copy instead of the service's current
                        // index.
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist; a session of this playlist that is playing or paused is never
                // interrupted, so reopening the screen while paused keeps the pause.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index passed in the launch intent takes precedence over the generic
                // first-track autoplay; both requests are cleared whether or not playback started,
                // so they fire at most once per creation.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy, and serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection it tells the cache service which data files to use before any cache lookups
     * are made through audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110027_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStatus is tied to the cache connection and is discarded with it.
            cacheStatus = null;
        }
    };

    /**
     * Cancelled and dropped in onStop so a scan over the playlist cannot outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource arrays need expanding through the playlist manager rather than being
     * built inline; it also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the expandable
     * paths and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that updateRefreshItem ran before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item's action view once it finds it.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshItem;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme with either the given title color or the themed primary
     * color; until then this initial value applies.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Holds the last swatch color that was not -1, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The four flags gate both the context-menu entries added in onCreateContextMenu and the
     * matching handlers in onContextItemSelected; ringtone and notification and alarm start false,
     * share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Created with the thread that constructs the activity, so posted runnables such as the dialog
     * updates run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Flipped on every blink tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The last text handed to setTrackTitle, kept even when no title view exists so it can be
     * saved and compared against the no_track string.
     */
    private String statusText;

    /**
     * Despite its name it holds the value from AppUtils.getAppNameRes, filled once in onCreate
     * while still -1, and passed to AppUtils.getAppName to build the fallback share text.
     */
    int defaultAccentColor = -1;
    /**
     * Read from the default display in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * True only for a fresh launch that did not come from the notification, so rotation or a
     * notification tap never starts the first track.
     */
    private boolean autoPlayPending;
    /**
     * Track position from the launch intent's AutoPlayTrack extra; -1 means no specific track was
     * requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated when the info dialog is first created and reused by onPrepareDialog and
     * onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set true by showTrackInfo and false when the info dialog is confirmed or cancelled; saved so
     * a recreated activity reopens with a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description area, restored after layout in
     * onPrepareDialog and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the five sections of the info dialog; each null or empty one hides its
     * section, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled on save, so a recreated activity knows
     * a fetch was under way and loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * URL for which stream info is not requested again; compared in isNewHtml and kept across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * pendingRequestCode holds the menu group (1 to 3) of a sound-setting request that is waiting
     * for a permission, and pendingTrackIndex holds the track position; -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Belongs to the cache connection and is set to null when that connection drops.
     */
    private AudioCacheController cacheStatus;

    /**
     * Each tick of the timer toggles the time label, which is how a paused track shows a blinking
     * clock; the timer is started while paused and stopped in every other state and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // The label is shown when the flag is set and hidden otherwise, then the flag
                // flips, so two ticks make one full blink.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service exists, a playlist is loaded and the service's playlist matches
     * it; when the service is playing some other list this is false, so its broadcasts and button
     * states are ignored here.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A color of -1 means derive it from the toolbar_theme attribute; if that attribute resolves
     * to 0, textColor keeps its previous value and -1 is not applied.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                // Only the themed path writes textColor here; the local color is not reused
                // afterwards.
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The secondary color defaults to the text color and is replaced by the theme's accent
        // only when a toolbar theme exists, with textColor as the accent lookup's fallback.
        secondaryColor = textColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so their icon shapes keep their alpha but
        // take the single text color; the title and time labels take the same color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout whose views the rest of the activity looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared helper, passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110027_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first, since the layout has to exist before the views below are
        // looked up.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110027_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; with NO_ID the inflated
        // root keeps the id from its own layout instead of taking one from the stub, and an
        // inflation that returns null hides the stub.
        ViewStub settingsStub = findViewById(R.id.music_controls);
        if (settingsStub != null) {
            settingsStub.setLayoutResource(R.layout.radio_controls);
            settingsStub.setInflatedId(View.NO_ID);
            View settingsInflated = settingsStub.inflate();
            if (settingsInflated == null) {
                settingsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not already cached, the same pattern
        // updatePlayButtons uses, so repeated lookups cost nothing.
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

        // The recycler is required: it is dereferenced without a check, and the list uses a
        // fixed-size vertical layout.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs only while the field still holds its -1 default, so the lookup happens once per
        // instance.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppUtils.getAppNameRes(this);
        }

        // Becomes true when the info dialog was open or a fetch was pending before recreation; it
        // forces a max age of 0 when the playlist is loaded below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState, including its exact
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view right away avoids an empty
            // title until the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these keeps the refresh item and its progress state consistent with what
            // the manager was doing before recreation.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // A launch intent without the extra yields -1, meaning no specific track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh creation not started from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to playlistReceiver.
        if (Radio110027_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio110027_track_types,
                        R.array.Radio110027_track_files);
                // The refresh item is kept only for expandable playlists, decided here only on a
                // fresh creation since a recreation restored it.
                needRefreshAction = playlistExpandable;
            }

            if (Radio110027_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows refresh progress, either at once or once the menu
                // is built.
                updateRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio110027_track_types,
                R.array.Radio110027_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 1000*60*60*24 = 86,400,000 ms old;
                // a recreation with the info dialog open or a fetch pending passes 0 instead.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built inline from the four resource arrays with the
                // fixed asset folder, automatic expansion, the stored shuffle mode, repeat off and
                // the class name as id; the same settings are used by expandPlaylist.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110027/radio_playlist_481913_504518_110027";
                expander = expander.fromResources(this,
                    R.array.Radio110027_track_files,
                    R.array.Radio110027_track_titles,
                    R.array.Radio110027_track_descriptions,
                    R.array.Radio110027_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // Attaches or updates the adapter and may start autoplay if the service is already
                // bound; otherwise the autoplay flags wait for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Makes hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme; a later swatch
        // callback may repaint with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the same container used in onCreate once the delayed load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the running info fetch stops it from posting a dialog to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running, so its presence alone tells
        // onCreate that a fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before delegating so it is already true for the rest of this configuration
        // change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, player state and current index each time the screen is paused, so
        // refreshPlaylistView can restore the scroll later.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends the LOAD action to the playlist manager service with the playlist file name and the
     * maximum age; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * playlistReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadPlaylist =
            new Intent("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.action.LOAD",
                null, this, Radio110027_PlaylistManager.class);
        loadPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
            "Radio110027_playlist.json");
        loadPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadPlaylist);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start; nothing below branches on it.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding is skipped when bound or while a bind is already pending, so repeated starts
        // never stack connections; BIND_AUTO_CREATE creates the service if needed and player type
        // 3 is passed with the START action.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvanix.northdakotausa.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the service.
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
            IntentFilter filter =
                new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver takes every manager outcome: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter =
                new IntentFilter("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from the service when it is already connected; the first start
        // instead redraws once the connection arrives.
        refreshNowPlayingUi();
    }

    /**
     * The manager reads the playlist from its static current slot, so it must be stored there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent savePlaylist =
            new Intent("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.action.SAVE",
                null, this, Radio110027_PlaylistManager.class);
        savePlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
            "Radio110027_playlist.json");
        Radio110027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    @Override
    protected void onStop() {
        // Everything started in onStart is torn down below, after the base class has stopped.
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, so two writes to the same file are not started together.
        if (playlistExpandable && !Radio110027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cache scan still running is cancelled so it cannot redraw the list after the screen is
        // hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which is why the pending flag
        // is included.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The next start restarts both: refreshNowPlayingUi posts the progress ticks while
        // playing, and the rebind starts the blinking clock again while paused.
        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing the cached title view makes refreshNowPlayingUi rewrite the title after the
        // next start, because it only sets the title when this view is null.
        trackTitleView = null;
        progressBar = null;

        // Collapses the refresh progress and clears the pending flag so no progress is shown on
        // return.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch color of -1 means none was found, so the controls keep their background and
        // only the title color below is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The title color may itself be -1, in which case the theme's primary color is used.
        applyToolbarTheme(titleColor);
    }

    private void refreshNowPlayingUi() {
        // Nothing is drawn unless the service holds our playlist, so another list's playback never
        // shows up here.
        if (audioService == null || !isPlaybackActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is written only once per start or new track, when the cached view has been
            // cleared, so later text broadcasts are not overwritten here.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // The service reports -1 when it has no position; that case shows "0:00".
            setTimeText((position != -1) ? TimeFormat.format(position) : "0:00");
            // While playing, any queued tick on either view is removed before one new tick is
            // posted 1000 ms later, so only one progress chain runs at a time.
            if (audioService.isPlaying() && currentTimeView != null) {
                if (progressBar != null) {
                    progressBar.removeCallbacks(progressRunnable);
                }
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // Play and pause visibility follows the service's playing flag, filtered again through
        // isPlaybackActive.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Moves our playlist's index to the chosen position, then asks the service to play that
     * position; without an adapter item or a service, only the index moves and no sound starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so a position outside its list makes this a no-op
        // apart from the index change above.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The service is given our playlist with autoplay off before the play intent, so the
            // index in the intent refers to the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Forces refreshNowPlayingUi to write the new track's title.
            trackTitleView = null;

            // When not bound yet, the play intent is reused to bind, and onServiceConnected
            // redraws the controls; when bound, the redraw happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlayingUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v == null) {
            return;
        }

        // Control buttons map to service actions; prev and next fall back to moving our own index
        // when the service is busy with another list.
        switch (v.getId()) {
            case R.id.play:
                // Play hands our playlist to the service and starts the current index, or index 0
                // when no playlist is loaded.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                        "com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackNumber);
                    serviceIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.prev:
                // While the service plays our list it does the stepping; otherwise the local index
                // moves back and the list redraws to show the new current row.
                if (isPlaybackActive()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaybackActive()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL mode is passed because the step comes from the user rather than
                        // from a track ending.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between the two modes based on the stored
                // preference, not on the playlist object.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing playlist or a null mode counts as OFF, so the first tap always selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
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
                }
                break;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an invalid position builds no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each menu item carries the action in its group id and the track position in its item id;
        // onContextItemSelected decodes both.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info, offered only when the item exists.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1, the ringtone, also needs a device with telephony, as reported by
        // isPhoneCapable.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The text is recorded even when no title view is found, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time label is looked up lazily and cached, and the progress tick and blink timer act on
     * the same cached view.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        String appPreferencesKey = "com.fenvanix.northdakotausa.AudioActivity";
        return getSharedPreferences(appPreferencesKey, MODE_PRIVATE);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The playing state shown is the service's flag combined with isPlaybackActive, so another
        // list's playback leaves the play button visible.
        isPlaying = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Play and pause swap visibility; the stop button is never hidden here.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll row, and then runs any autoplay that is still waiting if the
     * service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio110027));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        // The row saved by savePlaylistPosition is restored, and 0 is used when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service, the autoplay flags are left alone so
        // onServiceConnected can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreSame = playlist.matches(servicePlaylist);
                // Same rule as in onServiceConnected: autoplay only when the service is stopped or
                // paused on another list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared whether or not it started, then the generic
                // request is also cleared below.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreSame = playlist.matches(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method ends here and autoPlayPending is not
                // touched.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
        // fetched; the framework creates each once and calls onPrepareDialog before every showing.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // Inflated without a parent because the dialog supplies the container; the view is
                // kept so onPrepareDialog can fill it.
                trackInfoView = inflater.inflate(layoutId, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Confirming or cancelling clears the flag so the saved state no
                                // longer marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // The info dialog is filled only while the flag is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string; the title
                    // row is never hidden.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description each follow one rule: non-empty text
                // shows the heading, divider and text, while null or empty hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out; an
                        // earlier scroll would be clamped to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // get track info
                // Preparing the progress dialog is what starts the fetch, since showDialog(3)
                // always comes through here.
                final AudioItem item = pendingItem;
                // With no pending item there is nothing to fetch; the failure is reported. The
                // removal is posted so that it runs after this prepare call has returned.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // Live streams get stream info from their URL unless that URL is the one recorded
                // in lastBadHtml, in which case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener streamListener =
                                new StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        // The task is stored before it starts so a cancel or onDestroy can stop
                        // it.
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-live items load their own info through TrackInfoLoadedCallback, from a
                    // bundled asset or from their remote URI.
                    pendingItem = item;
                    TrackInfoCallback listener =
                        new TrackInfoLoadedCallback(this, item);

                    // Local assets are opened relative to the playlist folder, or to the
                    // expander's folder before the playlist is loaded. For example, url
                    // "a.mp3" with folder "F" opens "F/a.mp3", and a null or empty folder opens
                    // the url from the asset root. If the file can't be opened, the progress
                    // dialog is dropped and the info dialog shows the item's title and description.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio110027/radio_playlist_481913_504518_110027";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd =
                                getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new ResetTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote items are read from their URI by a background task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so a live item without a URL shows empty stream info
        // without a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch at once, then on the main handler drops the progress dialog, fills
     * the info fields from the item and stream info, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String desc;
                    // This is an identity comparison, so only the object returned by
                    // StreamInfo.empty() counts as no info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = streamInfo.getStreamTitle();
                        // A non-empty stream title is appended after a blank line; for example,
                        // item title "Station" and stream title "Song" give "Station", an empty
                        // line, then "Song".
                        trackInfoTitle =
                            (title.length() > 0) ?
                                item.title + newline + newline + streamInfo.getStreamTitle() :
                                item.title;
                        // One line each for online or offline status (status != 0 means
                        // online), current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        desc = getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    streamInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    streamInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        desc = "";
                    }

                    trackInfoShoutcast = desc;
                    // Artist, album and year are blanked so those sections hide; the stream
                    // details fill the status section instead.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new item opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        String eventTitle = "Radio";
        return eventTitle.toLowerCase() + "_event";
    }

    /**
     * Sends the EXPAND action to the playlist manager with the four resource ids and the file
     * name, asking it to save afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        // The application context is used so the service intent is not tied to this activity
        // instance.
        Intent expandPlaylist =
            new Intent("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio110027_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio110027/radio_playlist_481913_504518_110027";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        // A playlist with the same folder, modes and id as the inline build is parked in the
        // manager before the request, giving the expansion its settings.
        Playlist currentPlaylist = playlistExpander.build();
        Radio110027_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio110027_track_files);
        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio110027_track_titles);
        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio110027_track_descriptions);
        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio110027_track_types);
        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
            "Radio110027_playlist.json");
        expandPlaylist.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandPlaylist);

        // Shows refresh progress, or defers it until the options menu exists.
        updateRefreshItem();
    }

    private boolean isPhoneCapable() {
        // No TelephonyManager counts as phone capable; otherwise PHONE_TYPE_NONE, as on a device
        // without telephony, returns false.
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            return (type != TelephonyManager.PHONE_TYPE_NONE);

        } else {
            return true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio110027_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is kept it is forced to always show as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and its reference is stored
        // for updateRefreshItem and hideRefreshItem; any deferred progress is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // Refresh saves the list position first, then asks the manager to rebuild the playlist
            // from resources.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat items are handled only with a playlist loaded; without one they are
            // passed to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            // Both shuffle items apply the mode silently and are still passed to the base class
            // afterwards.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Sharing prefers the service's now-playing text, skipped when it equals no_track,
            // plus the current item's URI when it is remote; for title "Song" and remote URI U the
            // text is the listening_to string for "Song", a space, then U.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing could be described, the app name is shared in the listening_to
                // string.
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to,
                                    AppUtils.getAppName(this, defaultAccentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
            } break;

            default:
                consumed = false;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent serviceIntent = null;

        // The item id is the track position and the group is the action, as set in
        // onCreateContextMenu. An id of -1 and unknown groups go to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Group 6 stores the chosen item as pending and opens the progress dialog, whose
            // preparation starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission inside setAsSoundType; the group number travels through both steps.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundType(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundType(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundType(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Group 4 shares the item's description through a send intent, with the app-name text
            // as fallback.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to,
                                                AppUtils.getAppName(this, defaultAccentColor));
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            serviceIntent = sendIntent;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                break;

            // Group 11 downloads the track and plays it once done, for downloadable items that are
            // not live streams.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because the platform
                        // returns an existing PendingIntent for an equal intent and the same code,
                        // and extras alone do not tell them apart.
                        int reqCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent playIntent =
                            new Intent("com.fenvanix.northdakotausa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio110027_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent that reloads the playlist file is packed into the
                        // play intent along with the track index, playlist id, manager prefix and
                        // title.
                        Intent loadIntent = Radio110027_PlaylistManager.createLoadIntent(this,
                            "Radio110027_playlist.json");
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));

                        PendingIntent afterIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if (afterIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the URI, autoplay flag and the
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri,
                                    false, true, afterIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI",
                                    item.uri);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT",
                                    afterIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 only downloads, with autoplay off, under the same downloadable and not-live
            // rules.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            serviceIntent =
                                new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI",
                                    item.uri);
                            serviceIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Group 18 resets the track's saved progress to 0; if it is the service's current
            // track in our list, playback is stopped first.
            case 18:
                boolean doViewUpdate = false;
                if (playlist != null && audioService != null) {
                    boolean same =
                        (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        doViewUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        doViewUpdate = true;
                    }
                }

                if (doViewUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Group 19 deletes the cached file and returns directly, skipping the shared return
            // below.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            serviceIntent =
                                new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI",
                                    item.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the position is the service's current track
            // in our list; any other position does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean same = (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean same = (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Applies the mode to the service and our playlist and persists its name under REPEAT_MODE; a
     * null or empty toast text applies it silently, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        // The service's playlist may be a different object from ours, so both are updated.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Persisting the name lets getPlaylistMode rebuild the enum with valueOf on later
                // launches.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF in every case; the playlist receiver applies this to each loaded or expanded
        // playlist.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name wins; without one the fallback order is our playlist's mode, then the
        // service's, then SEQUENTIAL, so only the last step is sure to be non-null.
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode =
            (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1, returned when no row is fully
            // visible, stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name and the current index as an int
                        // alongside the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks storage, the item, live-stream and telephony rules in that order, and only then asks
     * SetRingtoneService to apply the track; its outcome comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsRingtoneOfType(int trackNumber, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An invalid position leaves the item null, which ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            boolean live = item.type.isLiveStream();
            if (live) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneService.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                ringtoneService.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(ringtoneService);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and is reused
     * unchanged as the storage permission request code, so onRequestPermissionsResult switches on
     * the same three values. The group and track position are parked in pendingRequestCode and
     * pendingTrackIndex until the flow ends; they go back to -1 on decline, on cancel, or after a
     * direct run.
     */
    private void setAsSoundType(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Only storage permission is checked here; the system-settings permission was checked by
        // the caller.
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says to explain, a confirm dialog comes first, and only OK
            // requests the permission; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The code is read from the field at click time, which still
                                    // holds the group stored above.
                                    ActivityCompat.requestPermissions(Radio110027.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                ActivityCompat.requestPermissions(Radio110027.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission granted, the menu group maps straight to a RingtoneManager type and
            // the pending values are cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setAsRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setAsRingtoneOfType(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For title "T", artist "A", no album and year "Y" this gives "T (A, Y)"; a remote item then
     * gets a space and its URI, an item with no title uses its URI alone, and the result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                nowPlaying = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; the result code is ignored
        // and the permission is checked again on return.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // The sound flow resumes only if both pending values survived, which re-enters
                // setAsSoundType for the storage step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundType(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSystemSettings() {
        // Before Android M there is no separate system-settings permission, so writing is taken as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the group and position, then offers to open the system screen that grants
     * write-settings access for this package; the answer comes back to onActivityResult with code
     * 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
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
     * The codes are the menu groups passed by setAsSoundType, and pendingTrackIndex holds the
     * track position. An empty grantResults array, which the platform delivers when the request is
     * interrupted, does nothing. The pending values are reset afterwards for every code, including
     * ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The result carries only the code, so the track position comes from the
                        // pending field.
                        setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view to show progress if the menu exists; otherwise
     * remembers to do so when the menu is created.
     */
    private void updateRefreshItem() {
        boolean progress = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progress = true;
        }

        startProgressWhenReady = progress;
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a later menu build does not
     * show progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Walks the playlist in the background, reconciling each cache entry with the files on disk
     * and with what the service is playing, and returns whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110027 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless some cache entry is updated below; only then does the list
            // redraw.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean sameTrack = false;

                    boolean samePlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds our playlist;
                    // otherwise an empty item is used.
                    AudioItem currentItem =
                        (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Cancellation is checked before each track, so a cancel stops the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        sameTrack = track.matches(currentItem);

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // An entry marked downloaded whose file is missing, or whenever
                            // caching is disabled, is marked not downloaded.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                // An entry in the DOWNLOADED state without the flag is marked
                                // downloaded if its file exists, and reset to NONE if not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            File file =
                                                new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries start downloading when the
                            // track is downloadable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing,
                        // depending on isStreaming, or PAUSED while paused.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                if (streaming) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries left unchanged skip
                    // ahead via continue, so changed is set only after an update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            File file =
                                                new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                } else {
                                    continue;
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the scan finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager outcomes: a loaded or expanded playlist replaces ours and is synced
     * to the service, a failed load starts an expansion, and the expansion outcomes end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured before the playlist is replaced: true when the service has no playlist
                // or holds one matching ours, in which case it is given the new object below.
                boolean samePlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    samePlaying = (currentPlaylist == null ||
                        currentPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio110027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist takes the repeat mode from getRepeatMode and the stored
                    // shuffle mode, overriding whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    // After adopting it, the loaded playlist is written back through the manager.
                    savePlaylist();

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlayingUi();

                    // The blinking clock restarts when the service is paused on the adopted
                    // playlist.
                    if (audioService != null) {
                        if (isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, the resource arrays are expanded instead, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    samePlaying = (currentPlaylist == null ||
                        currentPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio110027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    // No save is made here, since the expand request asked the manager to save
                    // after expanding.
                    refreshPlaylistView();

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.northdakotausa.Radio110027.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus =
                    intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus value; only an expansion error changes
                // anything, by ending the refresh progress.
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

        // Carries the service's current track and state over to the given playlist, then hands it to the service.
        private void syncPlaylistToService(Playlist savedPlaylist) {
            if (audioService != null && savedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();

                    // The comparison uses the playlist field, which callers have already set to
                    // the saved playlist; a service playlist matching neither ends the method
                    // without handing anything over.
                    if (!servicePlaylist.sameAs(playlist)) {
                        if (!servicePlaylist.matches(savedPlaylist)) {
                            return;
                        }

                        // The service's own index is kept if its item is still the service's
                        // current item; otherwise the current item is searched in the saved
                        // playlist by item, then by URI.
                        int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                        if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                                audioService.getCurrentItem())) {
                            AudioItem trackPlaying = audioService.getCurrentItem();
                            if (trackPlaying != null) {
                                serviceTrackIndex = savedPlaylist.indexOf(trackPlaying);
                                if (serviceTrackIndex == -1) {
                                    serviceTrackIndex = savedPlaylist.indexOfUri(trackPlaying.uri);
                                }
                            } else {
                                serviceTrackIndex = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the saved playlist's index
                        // unchanged.
                        if (savedPlaylist.isValidIndex(serviceTrackIndex)) {
                            savedPlaylist.setCurrentIndex(serviceTrackIndex);
                        }
                    }

                    // The service's playback state is copied so the list shows the right playing
                    // or paused marker.
                    savedPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(savedPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds our playlist, so another list's
            // playback never updates this screen.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                    intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                // The state extra is the name of a PlaybackState value and is rebuilt with
                // valueOf.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, stops any blinking, and resets
                        // the bar and time to zero.
                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws from the service, which also posts the first progress
                        // tick.
                        refreshNowPlayingUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            // Paused leaves the time text as it was and starts the blink timer.
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar if it is not cached, resets bar and time,
                        // and clears the title unless it already reads no_track.
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the current row's marker follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position is written to the bar when one exists and to the time
                    // label in both cases.
                    int position =
                        intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position =
                        intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                    intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                String errorInfo =
                    intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (errorInfo != null) {
                    // An error message replaces the title, and a broadcast without one changes
                    // nothing.
                    setTrackTitle(errorInfo);
                }
            }
        }
    }

    /**
     * Updates bar and time from the service once per tick and reposts itself 1000 ms later only
     * while playing, so a pause or stop ends the chain; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The tick reposts on the same view it updates, which is why onStop and
                    // refreshNowPlayingUi remove callbacks from both views.
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
