/*
 * Runs a radio screen that lists a playlist of tracks and controls a bound playback service by
 * sending it start intents. onCreate inflates the player controls and either builds the playlist
 * from resource arrays at once or asks the playlist manager service to load or expand it; the
 * manager's broadcasts then replace the playlist field, pass it to the playback service and
 * refresh the list. onStart binds the playback service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired. State broadcasts from the service drive the play and pause buttons, the elapsed time
 * text and a blinking time view while paused. Context menu groups route a row to playback, cache
 * downloads, a track info dialog, or setting the track as a ringtone, notification or alarm sound
 * after permission checks.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the control buttons and as both listeners that
 * refreshPlaylistView hands to TrackListAdapter, so row clicks and row context menus come back to
 * onItemClick and onCreateContextMenu here.
 */
public class Radio110022 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most methods test it for
     * null because the service may not be connected yet, for example on the first pass through
     * onCreate.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, while cancel and progress reset do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 each time new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by track info dialog 2. fillTrackInfo sets them, onPrepareDialog reads them, and
     * they travel through the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. A non-null value restored from saved state
     * makes onCreate treat the screen as still getting track info; it is cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch started in onPrepareDialog for dialog 3; cancelled when that dialog is cancelled and
     * in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a stream uri by isNewTrackInfo; when the two are equal the stream lookup is
     * skipped and empty info is shown instead. It is read and written across threads, so it is
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Cleared once auto play
     * has been considered, by the service connection or by refreshPlaylistView, whichever first
     * sees both a playlist and a service.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean refreshPending;
    /**
     * True while track info dialog 2 is open; onCreate uses it to avoid a normal-age playlist load
     * during recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's own instance when the two match,
     * so both then share one current index.
     */
    private Playlist playlist;
    private AudioCacheController cacheObserver;
    /**
     * View references are looked up lazily and cleared in onStop; a null trackTitleView also tells
     * syncPlayerUi to refill the title.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getAppNameRes; it supplies the app name
     * for share text when no track label exists.
     */
    int stationId = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and row index held while a
     * permission prompt or the system settings page is open; both return to -1 once the request is
     * handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart so a settings change applies when the screen
     * comes back.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    /**
     * One toast is reused by showToast so repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Icon and accent colors set by applyThemeColors; this initial value stays only if no toolbar
     * theme resolves and no contrast color is passed in.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, so onStart does not bind a second time before
     * the connection arrives and onStop unbinds even if the connection never completed.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between showing the share action in the toolbar and removing it in
     * onCreateOptionsMenu.
     */
    private boolean shareVisible = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted work runs on the main thread;
     * onTrackInfoFetched and the metadata failure path rely on this.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to play on launch, read from the "AutoPlayTrack" extra; -1 means none, and it takes
     * precedence over shouldAutoPlay.
     */
    private int autoPlayTrack = -1;

    /** Connection to the audio playback service */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once bindService connects: takes the service from the binder, syncs the controls,
        // restarts the pause blink, then reconciles the two playlists and handles any pending auto
        // play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder or this cast throws; the later checks allow the
            // reference it yields to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // syncPlayerUi returns at once unless the service is playing this screen's playlist,
            // so a service busy with another screen leaves these controls alone.
            syncPlayerUi();
            // onStop stops the blink, so a reconnect while paused must start it again.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: a non-empty service playlist that matches is adopted, an empty or
                // missing one is replaced by this screen's playlist, and a non-empty one that does
                // not match is left in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Take over the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist))
                    {
                        // Taking the service's instance means the current index and player state
                        // shown in the list are the ones the service uses.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Assumes the adapter is a TrackListAdapter; it is null until
                        // refreshPlaylistView has run, and then the list picks up the playlist
                        // later.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty service gets this playlist, so its play actions index into the rows
                    // shown here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes precedence over plain auto play.
                // Both flags are cleared, so a later reconnect does not start playback a second
                // time. Either plays only when the service is stopped, or paused on a different
                // playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Java evaluates && before ||, so this reads: stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // screen does not override a paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file name is set before the screen's own cache file is loaded, and the
            // two calls run in that order each time the cache service connects.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Radio110022_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its reference here, so cache actions that test it for null still
            // call it.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /** Flashes the current time while playback is paused */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // timeView is found lazily by setCurrentTime, so the blink does nothing until the
                // time text has been set once.
                if (timeView != null)
                {
                    // Each tick flips the time view between visible and hidden, and
                    // timeBlinkVisible holds the state for the next tick. Code that stops the
                    // timer sets the view visible explicitly, because a tick may have left it
                    // hidden.
                    timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        }
    );

    /** Updates progress indicator if we're not updating the time already */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms only while the service is playing, so a pause or stop
        // ends the chain after one more tick; syncPlayerUi removes pending copies before posting
        // so only one chain runs.
        @Override
        public final void run()
        {
            // With no service the chain simply ends.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position. The seek bar then
                    // gets -1 and the time shows "0:00".
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // Posting through the seek bar ties the next tick to that view; the branch
                    // below posts through the time view instead.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Same update without a seek bar: only the time text changes and the next tick is
                // posted on the time view.
                int currentTime = audioService.getPosition();
                if (currentTime != -1)
                {
                    setCurrentTime(TimeFormat.format(currentTime));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Passes the fixed tag "material" to the shared helper together with this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The title reported to analytics is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110022_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns "radio_event": the type name "Radio" lowercased plus the suffix "_event".
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the recycler
     * is set up before any playlist is built because refreshPlaylistView needs it, and saved state
     * is read before the playlist load age is chosen.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110022_activity_title);

        // Inflate the player controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID keeps the root id from radio_controls instead of giving the inflated view the
            // stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // audio_main must contain this recycler; later code calls getAdapter on it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, which saves
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station id as not read yet.
        if (stationId == -1)
        {
            stationId = AppUtils.getAppNameRes(this);
        }

        // Restore saved state
        boolean gettingTrackInfo;
        // A restored trackInfoItem means a fetch was under way, so gettingTrackInfo becomes true
        // even when no dialog was showing; this makes the load below use a maximum age of 0.
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title text that was on screen before recreation.
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshPending = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // Without an intent both launch values keep their defaults: no row to auto play and
            // not from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Example: a launcher start has no bundle and no notification flag, so this is true; a
        // rotation (bundle present) or a notification tap gives false, so playback is not
        // restarted.
        shouldAutoPlay = (bundle == null && !fromNotification);

        // Load or build the playlist
        if (!Radio110022_PlaylistManager.isLoading(this))
        {
            // Expandable playlists load asynchronously and arrive through PlaylistManagerReceiver;
            // fixed ones are built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110022_track_types, R.array.Radio110022_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;
                // Maximum age is 86400000 ms (24 hours) normally, and 0 when track info was
                // showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Built from four parallel resource arrays: files, titles, descriptions and track
                // types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110022/radio_playlist_481913_504518_110022";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio110022_track_files, R.array.Radio110022_track_titles, R.array.Radio110022_track_descriptions, R.array.Radio110022_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same value reloadPlaylist sets, so
                // playlists built either way carry the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running. On a fresh start expandability is recomputed and both
            // flags get that value; after recreation the restored flags stand.
            if (bundle == null)
            {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110022_track_types, R.array.Radio110022_track_files);
            }
            // An expansion in progress shows the refresh spinner; if the menu is not built yet,
            // progressPending defers it.
            if (Radio110022_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager may have no default display, so the rotation stays -1 in that case.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when shareVisible is set,
        // otherwise it is removed from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping its reference lets
        // showRefreshAction and hideRefreshAction expand and collapse it later.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now that the item is available.
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater on to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that end with retVal false, including both shuffle items and anything unhandled, also
     * reach the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String nowPlaying;
        String text;
        Intent intent;
        boolean retVal = false;
        AudioItem mediaItem;

        switch (item.getItemId())
        {
            // This item only shows a message and changes nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.refresh:

                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();

                reloadPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                retVal = true;
                break;

            case R.id.share:

                // See if player is active
                text = "";
                // With an active track, the share text is the now playing text (unless it is the
                // no-track text) plus the item uri for remote items. Example: now playing "Song"
                // on remote uri U gives the listening_to text for "Song", a space, then U.
                if (audioService != null && audioService.hasTrack())
                {
                    // Use now playing text if it is being reported
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Get stream info
                    mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += mediaItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // There's a current track
                    mediaItem = playlist.getCurrentItem();
                    // Without an active service track, the playlist's current row is described by
                    // formatTrackLabel.
                    text = formatTrackLabel(mediaItem);
                }

                // If no label specified, provide generic text
                if (text.length() == 0)
                {
                    // Empty text falls back to the listening_to text built around the app name.
                    String appName = AppUtils.getAppName(this, stationId);
                    text = getString(R.string.listening_to, appName);
                }

                // Build sharing intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                retVal = true;
                break;

            // The shuffle items set the mode but return false, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;

            // The repeat items act only with a playlist; without one they return false and fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            // Stop is sent as an intent to the service rather than a direct call; with no service
            // the item is still consumed.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retVal = true;
                break;

            default:
                retVal = false;
                break;
        }

        if (!retVal)
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Each control sends an intent to the playback service through startService. Previous and next
     * go to the service only when it plays this playlist; otherwise they move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;
                    // The playlist is handed to the service first, then the play intent names the
                    // current row, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // playlist.getCurrentIndex may be -1 when no row is current; that value is
                    // passed on unchanged.
                    intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // The service is non-null whenever isPlayingPlaylist returns true, so these
                // intents can use it.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next uses a manual advance mode when moving the local playlist.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the state
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle
                    // off.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Select the next repeat state
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a missing playlist or
                // mode as OFF. Example: OFF becomes ONE_TRACK with the repeating_current_song
                // message.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Click handler for audio list rows.
     * This is called when a track is clicked on in the audio list and plays it.
     *
     * @param position Position of item in list
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a position from a row no longer attached, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id tells onContextItemSelected which action was chosen and the item id carries the
     * row index, so both methods must keep the same numbering. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowIndex)
    {
        // Add specific actions that apply to the selected item
        if (playlist != null && playlist.isValidIndex(rowIndex))
        {
            // Set title
            AudioItem item = playlist.getItem(rowIndex);
            // Rows without an item get a generic title and no track info entry, but the sound and
            // share entries still follow.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add track info item
                menu.add(6, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu actions
            if (ringtoneMenuEnabled && hasTelephony())
            {
                // Groups 1 to 4 are ringtone, notification sound, alarm sound and share; group 6
                // is track info.
                menu.add(1, rowIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, rowIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, rowIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, rowIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Every handled group returns true even when its action
     * does nothing, so the base class never sees those items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The item id is the row index set in onCreateContextMenu.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem track;
        Intent intent;
        switch (item.getGroupId())
        {
            // Groups 1 to 3 share one path: with WRITE_SETTINGS allowed they go straight to the
            // storage permission check, otherwise the user is first sent to the system settings
            // page, which returns through onActivityResult.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestAndSetSound(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestAndSetSound(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestAndSetSound(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            case 4:
                // Share builds its text from the chosen row rather than from the playing track.
                if (shareMenuEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String text = formatTrackLabel(track);
                            // formatTrackLabel wraps its result in the listening_to text, so this
                            // fallback applies only if that text comes out empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            case 6:
                // Show track info
                if (playlist != null)
                {
                    track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to choose and start the fetch.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 11 to 19 are not added in onCreateContextMenu, but they follow the same
            // rule of row index as item ID.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // so an earlier one with the same code is not reused for a different row.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent names this row, the player type, the playlist id, the
                        // manager's action prefix, an optional title and a PendingIntent that
                        // loads the saved playlist, so the service can play it after the download.
                        Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110022_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                        }
                        // The load intent points at the same file name that savePlaylist and
                        // loadPlaylist use.
                        Intent loadIntent = Radio110022_PlaylistManager.createLoadIntent(this, "Radio110022_playlist.json");
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download starts directly; otherwise
                        // the service is started with AUTOPLAY set and the play PendingIntent as
                        // its follow-up.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(track.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:
                // Download only
                if (playlist != null)
                {
                    track = playlist.getItem(itemId);
                    // Live streams and rows that are not downloadable are skipped, but the item is
                    // still consumed.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri);
                            return true;
                        }
                        // Without a connected cache service the download goes by intent with
                        // AUTOPLAY false.
                        intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    // Cancel needs the connected cache service; there is no intent fallback.
                    track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the current track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // Resets the row's saved progress to 0 in the cache service. If the row is the one
                // playing, playback stops as well; the list is redrawn only when something
                // changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the download
                if (playlist != null)
                {
                    track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        // Delete goes straight to the connected cache service, or by intent when
                        // it is not connected.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The index is set on the playlist first, so the list reflects the selection even when
     * playback cannot start. It returns early when the adapter has no item at that index or no
     * service is connected.
     */
    protected void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Assumes the recycler's adapter is a TrackListAdapter.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item == null || audioService == null)
        {
            return;
        }

        // The service gets the playlist before the play intent so the index in TRACK_INDEX refers
        // to these rows.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Create intent to initiate playback
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached title view makes syncPlayerUi refill the title from the service's
        // now playing text.
        trackTitleView = null;
        // If not yet bound, binding with the play intent delivers the connection later, and
        // onServiceConnected then syncs the controls.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlayerUi();
        }
    }

    /**
     * Keys written here must match those read in onCreate; trackInfoItem is saved only when a
     * fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the info dialog is showing; otherwise the last stored
        // value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // Null texts are saved as null and come back as null, which onPrepareDialog treats as
        // empty.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress dialog needed state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        // Save playlist type
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react to a restart; a fixed playlist built from resources
        // stays as is.
        if (playlistExpandable)
        {
            // Ads are refreshed on each restart of an expandable playlist screen, before the
            // playlist status is read.
            AdManager.refresh();
            // EXPANDED starts a fresh expansion, SAVED loads the saved file with a 24-hour maximum
            // age, and any other status does nothing.
            PlaylistStatus status = Radio110022_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set player type (leave this here so player gets updated when settings are changed)
        playbackMode = PodcastPreferences.getPlayerMode(this);

        // Start and bind to audio playback service
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // Binding with the START action and player type 3; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback updates
        if (audioReceiver == null)
        {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so every start registers exactly once.
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for ringtone setting messages
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager messages
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync UI to ensure buttons are correct
        syncPlayerUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save position of list
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets this after onPause during a configuration
        // change, so the flag is true only across that change.
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save current playlist
        if (playlistExpandable && !Radio110022_PlaylistManager.isSaving(this))
        {
            // The save is skipped while the manager is already saving.
            savePlaylist();
        }

        // Cancel cache sync
        if (cacheSyncTask != null)
        {
            // Cancelling with true interrupts the background thread; CacheSyncTask also checks
            // isCancelled between rows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio playback service
        if (serviceBound || bindRequested)
        {
            // Unbinds whenever a bind was requested, even if the connection had not arrived yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister from audio broadcasts
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from ringtone setting messages
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from PlaylistManager messages
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop status indicator flashing and progress updates; they are restarted on reconnect
        // if still paused or playing
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (timeView != null)
            {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }

        // Clear view references
        trackTitleView = null;
        // Nulling these forces fresh lookups after the screen comes back.
        seekBar = null;

        // Clear refresh action
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Clean up background task
        if (metadataTask != null)
        {
            // Cancelling stops the fetch from reporting back to a destroyed screen.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // trackInfoItem is cleared along with the task so nothing points at the finished fetch.
        trackInfoItem = null;

        // Clean up connection to service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // Request codes 1, 2 and 3 are the sound types passed from requestAndSetSound; the row
            // comes from pendingTrackIndex.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear saved parms
        pendingRequestCode = -1;
        // Pending values are cleared for every request code, granted or not.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the code used by requestWriteSettings; the result code is ignored and the
            // permission is checked again directly.
            case 50:

                // Make sure permissions are granted; give up if not
                if (!canWriteSettings())
                {
                    // WRITE_SETTINGS is still not allowed, so the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                else
                {
                    // Re-request file permission now that WRITE_SETTINGS is allowed
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        // With WRITE_SETTINGS allowed, the same request continues to the storage
                        // permission step.
                        requestAndSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs are created once and reused by showDialog, so their content is filled in
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 shows the track info, dialog 3 is an indeterminate progress shown while it
            // is fetched.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing by OK or by cancel clears the flag so recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a fetch is running; removeDialog drops the managed
                        // dialog so the next showDialog(3) builds a fresh one and runs
                        // onPrepareDialog again.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, line and text only when the value is non-empty; otherwise all three are
            // GONE.
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View titleLayout;
                    View titleLine;

                    // Set dialog title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Set artist
                    titleLayout = trackInfoView.findViewById(R.id.artist_heading);
                    titleLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set album
                    titleLayout = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set year
                    titleLayout = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set shoutcast info
                    titleLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set description
                    titleLayout = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
                        if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll view is found inside the same inflated layout as the
                            // description text.
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                // Needs to be done after view is drawn
                                scroller.post(new Runnable()
                                {

                                    @Override
                                    public final void run()
                                    {
                                        // Applied after layout, because scrolling before the text
                                        // is measured would clamp the position to 0.
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (titleLayout != null) titleLayout.setVisibility(View.GONE);
                        if (titleLine != null) titleLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Dialog 3 starts the fetch as it is shown: a stream info task for live streams, an
            // asset task for bundled files, a remote task otherwise.
            case 3:
                // The item is copied to a final local so the listeners and the failure handler
                // keep it after trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Use stream info task
                        if (isNewTrackInfo(item.uri))
                        {
                            // A stream whose uri equals lastBadHtml skips the network lookup and
                            // goes straight to onTrackInfoFetched with empty info.
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                new Radio110022StreamListener(this, item)
                            );
                            metadataTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            onTrackInfoFetched(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Use metadata task
                        trackInfoItem = item;
                        // The asset and remote tasks report through the same callback for this
                        // item.
                        TrackInfoCallback callback = new Radio110022TrackInfoCallback(this, item);

                        // Get metadata
                        if (item.isAsset())
                        {
                            // The task is stored before execute so a cancel of dialog 3 can stop
                            // it.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try
                            {
                                // Get asset file path
                                String filePath = item.uri;
                                // The playlist's folder is preferred; before any playlist exists,
                                // the folder given to the expander is used.
                                String podcastFolder = playlist != null ? playlist.folder : "Radio110022/radio_playlist_481913_504518_110022";
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3". A
                                // null or empty folder uses the uri as it is. Before the playlist
                                // is loaded, the expander's folder is used.
                                String assetPath = (podcastFolder != null && !"".equals(podcastFolder) ? podcastFolder + "/" + filePath : filePath);

                                // openFd throws IOException for a missing or compressed asset,
                                // which the catch below handles.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and a task showing the
                                // track info for this item is posted to the main thread.
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Radio110022ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any non-asset item is treated as remote and fetched by its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    // No item to look up, so remove the dialog and report it
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio110022ErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Formats a share label for a track, including its metadata if available.
     */
    private String formatTrackLabel(AudioItem item)
    {
        // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; a remote item then
        // gets a space and its uri appended. Without a title the uri is used, and the result is
        // always wrapped in the listening_to text, so a null item still yields that text around an
        // empty label.
        String label = "";

        if (item != null)
        {
            // Include metadata if available
            if (item.title != null && item.title.length() > 0)
            {
                String metadata = "";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A value counts only when non-null and non-empty, so blank fields add no commas
                // or brackets.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                metadata = item.title;
                // The bracket is added only when at least one field is present; a title alone
                // stays as it is.
                if (hasAlbum || hasArtist || hasYear)
                {
                    metadata += " (";
                    if (hasAlbum)
                    {
                        metadata += album;
                        if (hasArtist)
                        {
                            metadata += ", " + artist;
                        }
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        metadata += artist;
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }
                    metadata += ")";
                }
                label = metadata;

                // Append the stream address for remote items
                if (item.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Neither title nor uri leaves the label empty before wrapping.
                label = item.uri;
            }
        }
        // getString fills the listening_to format with the label.
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony for ringtones; only then is SetRingtoneService started with the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        // Caller should already have verified permissions on all platforms
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The message names the sound type through getSoundTypeName, which throws for unknown
            // types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item from the playlist
        AudioItem item = null;
        if (playlist != null)
        {
            // An invalid index leaves item null and reports the selected item as unavailable.
            if (playlist.isValidIndex(itemIndex))
            {
                item = playlist.getItem(itemIndex);
            }
            if (item != null)
            {
                // Check if it's a live stream
                if (item.type.isLiveStream())
                {
                    // Live streams have no file to save as a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // Make sure ringtones are not set on phone-less devices
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds are still allowed without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch service to set the sound in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is passed with the item so the service can locate the file
                    // relative to it.
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; the alarm type is tested first and
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Applies the toolbar swatch colors to the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrast)
    {
        // Handle custom window colors
        if (swatch != -1)
        {
            // A swatch of -1 leaves the control bar's background unchanged; the contrast color
            // still goes to applyThemeColors, where -1 again means derive it from the theme.
            toolbarColor = swatch;

            LinearLayout lin = findViewById(R.id.music_controls);
            if (lin != null)
            {
                lin.setBackgroundColor(toolbarColor);
            }
        }

        // The contrast color becomes the icon and text color of the player controls.
        applyThemeColors(contrast);
    }

    /**
     * Sets the content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so it survives in saved state.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view on first use and keeps it; the blink and progress updates use the
     * same field.
     */
    private void setCurrentTime(String title)
    {
        if (timeView == null)
        {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(title);
        }
    }

    /**
     * Returns early unless the service plays this playlist. The title is refilled only when
     * trackTitleView was cleared (onStop, playTrack), so a title set by a broadcast is not
     * overwritten on every sync.
     */
    private void syncPlayerUi()
    {
        // Quick return if this playlist is not the one being played
        if (audioService == null || !isPlayingPlaylist())
        {
            return;
        }

        // No active track shows "0:00" and skips the title and progress steps.
        boolean isActive = audioService.hasTrack();

        if (isActive)
        {
            // Get current track info and set players
            if (trackTitleView == null)
            {
                // setTrackTitle looks the view up again, so the next sync leaves the title alone.
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means no position is known and shows "0:00".
            int currentTime = audioService.getPosition();
            setCurrentTime(currentTime != -1 ? TimeFormat.format(currentTime) : "0:00");

            // Restore progress if we are playing
            if (audioService.isPlaying())
            {
                if (timeView != null)
                {
                    // Removing before posting keeps only one progress chain running.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            setCurrentTime("0:00");
        }

        // Buttons are set on every sync, including when no track is active.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Handles buttons for when player state is changed by external factors like audio focus */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing another screen's playlist shows the play button here. Example: service playing,
        // isPlayingPlaylist false gives isPlaying false.
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Before API level 23 (Marshmallow) no runtime WRITE_SETTINGS grant is needed, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite asks the system whether this app may change system settings.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the spinner; progressPending is
            // cleared because the request has been met.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // This gets handled in onCreateOptionsMenu()
            progressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no item, so a later menu build does not show a stale spinner.
        progressPending = false;
    }

    /** Asks the playlist manager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read the saved playlist file; the result comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.action.LOAD", null, this, Radio110022_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110022_playlist.json");
        // The maximum age goes to the manager, which decides what age it accepts.
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110022_PlaylistManager.class);

        // Create base playlist and update field set on expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // A base playlist is stored with the manager before the service starts, so the EXPAND
        // action has a playlist carrying this folder, id and modes to fill.
        expander.folder = "Radio110022/radio_playlist_481913_504518_110022";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The id matches the one set in onCreate, so matches() between the two builds can succeed.
        Radio110022_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass array constants as intent parms
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110022_track_files);
        // Resource ids are passed rather than the arrays, and the manager reads the arrays itself.
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110022_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110022_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110022_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110022_playlist.json");
        // The manager is asked to save after expanding, to the same file name used by
        // loadPlaylist.
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Run service
        startService(intent);

        // Show spinner in action bar
        showRefreshAction();
    }

    /** Sets the adapter for the current playlist and starts automatic playback if requested */
    private void refreshPlaylistView()
    {
        // Without the recycler there is nothing to show, and auto play is not considered either.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once and receives the later playlists through setPlaylist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110022));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by saveListPosition, or row 0 when none was saved.
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // The same auto play rules as onServiceConnected; whichever of the two first sees both a
        // playlist and a service handles them.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: the service is stopped, so the requested row plays; paused on this same
                // playlist, nothing plays, but autoPlayTrack is still cleared.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto play there is nothing more to do, and shouldAutoPlay is
                // already false.
                if (!shouldAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            // Cleared here only once a service and a playlist were both present.
            shouldAutoPlay = false;
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Uses the first row fully on screen; -1 (an empty list or no fully visible row)
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /** Asks the user to allow modifying system settings */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // The pending values are stored before the dialog because the settings page result in
        // onActivityResult reads them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // OK opens the system page for this package with request code 50; any other
                    // button clears the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings page open for this app.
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
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the pending request first because the rationale dialog and onRequestPermissionsResult
     * read it later. Without storage permission it explains and then asks, or asks directly,
     * returning early; with permission it sets the sound at once and clears the pending request.
     */
    private void requestAndSetSound(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Make sure we can write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown when the user has refused before without choosing not to be
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Give an explanation before asking
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request file permissions
                                ActivityCompat.requestPermissions(Radio110022.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                // The permission request reuses the sound request code (1 to 3) so
                                // onRequestPermissionsResult can pick the sound type.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Reset pending action
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Reset pending action
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });

                return;
            }
            else
            {
                // No explanation needed, ask directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // The result arrives later in onRequestPermissionsResult, so the pending values
                // must stay set.
                return;
            }
        }

        // We have permissions, call the appropriate method
        switch (requestCode)
        {
            // The request code picks the RingtoneManager type; codes other than 1, 2 and 3 do
            // nothing.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset pending requests
        pendingRequestCode = -1;
        // Cleared after the sound is set, since no callback follows.
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Save shuffle mode value to playlists and preferences */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Set mode in local and service playlists
        if (playlist != null)
        {
            // The local and service playlists may be the same instance; both get the mode either
            // way.
            playlist.shuffleMode = mode;
        }
        // The service's playlist gets the mode too, so the change applies to playback in progress.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getPrefs();
        // The name stored under PLAYLIST_MODE is parsed back with valueOf in getShuffleMode.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show user toast message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /** Send repeat mode to the audio service, save it in playlist, and save it in preferences */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Set in repeat mode in audio service
        if (audioService != null)
        {
            // The service is told directly, so playback in progress follows the new mode.
            audioService.setRepeatMode(mode);
        }

        // Set playlist mode as well
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getPrefs();
        // Stored under REPEAT_MODE in the same preferences file as the shuffle mode.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show user toast message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /** Show and update a toast to avoid duplicate messages */
    private void showToast(String message)
    {
        // Empty messages are ignored so the reused toast never shows blank text.
        if (message == null || message.length() == 0)
        {
            return;
        }

        // The toast is made once with empty text and then has its text replaced for each message.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by name, separate from the per-activity preferences that
        // hold the list position.
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    private void applyThemeColors(int defColor)
    {
        // Set icon color; -1 means derive it from the toolbar theme
        if (defColor == -1)
        {
            // With -1 and a resolvable toolbar theme, the icon color becomes that theme's primary
            // color; if no theme resolves, the previous icon color stays.
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                defColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                iconColor = defColor;
            }
        }
        else
        {
            // Any other value, such as the contrast from onToolbarSwatchReady, is used as the icon
            // color as is.
            iconColor = defColor;
        }

        // Set accent color
        accentColor = iconColor;
        // The accent starts as the icon color and is replaced by the theme's accent when a toolbar
        // theme resolves, with the icon color passed as its fallback.
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), iconColor);
        }

        // Set icons in the player controls
        ImageView imageView = findViewById(R.id.play);
        // The icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color;
        // the title and time text get the same color.
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Saves the current playlist through the playlist manager service */
    private void savePlaylist()
    {
        // The playlist is placed in the manager's current playlist slot before the SAVE intent is
        // sent, since the intent carries only the file name.
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.action.SAVE", null, this, Radio110022_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110022_playlist.json");
        // The manager writes the playlist held in this slot to the named file.
        Radio110022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Hands a new playlist to the audio service, keeping the current track where possible */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service on the same track when a newly loaded or expanded playlist arrives.
        // With no service playlist it hands over directly; a service playlist that matches neither
        // the field nor the new list is left alone.
        if (audioService != null && newPlaylist != null)
        {
            // A null service playlist skips the index and state steps entirely.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.ensureLoaded();
                // When sameAs holds there is nothing to remap, and only the player state is copied
                // below.
                if (!audioPlaylist.sameAs(playlist))
                {
                    // A service playlist that does not match the new one belongs to other content,
                    // so the method returns without handing anything over.
                    if (!audioPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Try to match by track index
                    int newIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. Example: index 4 still holding the playing item keeps 4; if
                    // that item moved, it is looked up by item and then by uri.
                    if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // Try to match by item first; if it fails, try URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        // No current item gives -1, which leaves the new playlist's own index.
                        if (audioItem != null)
                        {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1)
                            {
                                // Falls back to the uri when the item itself is not found.
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Set index
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        // An index that is not valid for the new playlist is not applied.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reset media service
            audioService.setPlaylist(newPlaylist);
            // Handing over sets the player type the same as every other handover in this screen.
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // True only with a connected cache service, a non-empty path and an existing file at the
        // path the service gives; this touches the file system, so CacheSyncTask calls it off the
        // main thread.
        return (cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists());
    }

    /**
     * The central gate for this screen: receivers and controls act only while the service is
     * playing a playlist that matches this one.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks in order at the stored preference, this playlist, the service, and finally SEQUENTIAL.
     */
    protected Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewTrackInfo(String html)
    {
        boolean retVal = (html != null && !html.equals(lastBadHtml));
        return retVal;
    }

    /**
     * May be called from a fetch callback off the main thread, so the task state is cleared at
     * once and the dialog work is posted to the main handler.
     */
    void onTrackInfoFetched(final AudioItem item, final StreamInfo info)
    {
        // Cleanup variables that are no longer needed
        metadataTask = null;
        // Cleared before posting, so a cancel of dialog 3 during the wait finds no task to cancel.
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove get track info dialog
                    removeDialog(3);

                    // Fill out fields for track info dialog
                    fillTrackInfo(item, info);
                    // New info starts at the top of the dialog rather than at a scroll restored
                    // for earlier info.
                    trackInfoScrollY = 0;

                    // Set "showing" flag so we know to relaunch the dialog if this activity is rotated
                    showingTrackInfo = true;

                    // Show dialog
                    showDialog(2);

                    // Runs after the dialog is shown, for this item's uri.
                    isNewTrackInfo(item.uri);
                }

            });
        }
    }

    /**
     * With stream info the title gains the stream title after a blank line and a status block is
     * built; otherwise only the item title and an empty status are set. Artist, album and year are
     * cleared each time, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that exact value takes the plain
        // branch.
        if (info != null && info != StreamInfo.empty())
        {
            // The platform line separator joins the title lines and the status lines.
            String newLine = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
            // "Song"; an empty stream title leaves just "Radio".
            trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title);

            // Fill out shoutcast info
            shoutcast = getString(
                            info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without stream info the status section is empty and onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Cleared rather than left over, so texts from an earlier track never show for this one.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Registered in onStart and unregistered in onStop; it ignores every broadcast unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string selects one of the five actions registered in onStart.
            String action = intent.getAction();

            // Don't update player state if not playing this playlist
            if (!isPlayingPlaylist())
            {
                // Broadcasts for another screen's playlist leave these controls untouched.
                return;
            }

            // Adjust player state
            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the state extra is missing or unknown, so the service must
                // always send a PlaybackState name.
                String stateString = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                // Every handled state stops or starts the pause blink and sets the buttons, and
                // the list is redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button early and resets the time to "0:00".
                    case Preparing:
                        // Show now playing text
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update buttons
                        updatePlayPauseButtons(true);

                        // Stop status indicator flashing, if any
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here if it was cleared, so a stop can reset
                        // it.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update buttons
                        updatePlayPauseButtons(false);

                        // Stop status indicator flashing, if any
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Clear title text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clears the title unless it is null or already the no-track text,
                            // which stays on screen.
                            setTrackTitle("");
                        }
                        break;

                    // Playing reuses syncPlayerUi, which also restarts the progress chain.
                    case Playing:
                        syncPlayerUi();

                        // Update buttons
                        updatePlayPauseButtons(true);

                        // Stop status indicator flashing, if any
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the time shown and starts it blinking.
                    case Paused:
                        // Update buttons
                        updatePlayPauseButtons(false);

                        // Start status indicator flashing
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update adapter to turn spinner on or off, if present
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn so each row's playing indicator matches the new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing, which shows "0:00".
                if (seekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
                else
                {
                    int currentTime = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
                return;
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text.
                if (title != null && title.length() != 0)
                {
                    // Ignore new text when stopped if status text has already been set
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Example: stopped with a title already set, new text from the service
                        // becomes an empty title instead.
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for both actions in onStart; both are accepted and leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Applies manager results. Loaded and expanded playlists replace the field with repeat OFF and
     * the stored shuffle mode, re-map the service's current track and refresh the list; a missing
     * saved file triggers an expansion, and expansion results or errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Computed before the field is replaced, so it compares the service against the old
            // playlist.
            boolean audioChange = false;
            if ("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the service should get the new playlist
                audioChange = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Update current playlist reference
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Reads the stored shuffle mode before the field changes, since getShuffleMode
                // falls back to the current playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the result in its current playlist slot; null leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Radio110022_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF here, whatever mode is stored
                    // in preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Find current track in new playlist if playing
                    syncServicePlaylist(playlist);

                    // Update list
                    refreshPlaylistView();

                    // Save current playlist
                    savePlaylist();

                    // Sync player with new playlist
                    if (audioChange)
                    {
                        // A service that had no playlist or was playing the old one gets the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are synced and a paused service restarts the blink, since a
                    // load can follow a restart.
                    syncPlayerUi();

                    // Start status indicator flashing if paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Show refresh spinner and reload playlist
                reloadPlaylist();
            }
            else if ("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the service should get the new playlist
                audioChange = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Update current playlist reference
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same steps as a load, but the playlist is not saved here because reloadPlaylist
                // asked the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio110022_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // The spinner is hidden below whether or not a playlist came back.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Find current track in new playlist if playing
                    syncServicePlaylist(playlist);

                    // Update list
                    refreshPlaylistView();

                    // Sync player with new playlist
                    if (audioChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide refresh spinner
                hideRefreshAction();
            }
            else if ("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.fenvanix.northdakotausa.Radio110022.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status is ignored; an unknown one makes valueOf throw.
                String statusString = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error hides the spinner, since only reloadPlaylist
                        // shows it.
                        case ERROR_EXPANDING:
                            // Hide spinner
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes any broadcast and does nothing with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
     * Runs in the background and reconciles each playlist row's cache entry with the files on disk
     * and with the player state, returning whether anything changed so onPostExecute can redraw
     * the list. The activity field must be set before execute, and cancellation is checked before
     * each row.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110022 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Sync cache states with the playlist
            Playlist list = activity.playlist;
            // Stays false when there is no playlist or no cache service, so no redraw follows.
            boolean changed = false;
            if (list != null && activity.cacheService != null)
            {
                AudioItem track;
                CacheItem item;
                String uri;

                // Get settings
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                // Both settings are read once per run, so a change made during the run applies
                // only to the next one.
                boolean autoDownload = CacheSettings.isAutoDownload();

                // Match current track
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real track.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The count is taken once; rows are read through getItem and null rows are
                    // skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            uri = track.uri;
                            boolean currentTrackInList = track.matches(currentTrack);
                            // Rows the cache service does not know skip the cache checks but still
                            // get the player state check below.
                            if (activity.cacheService.contains(uri))
                            {
                                item = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag needs caching enabled and the file present;
                                // otherwise the flag is cleared. Example: cache disabled with the
                                // file still on disk clears the flag.
                                if (item.downloaded)
                                {
                                    boolean isValid = (keepDownloads && activity.isCachedFileAvailable(item.fileName));
                                    if (!isValid)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file exists and caching is on, otherwise the
                                    // state returns to NONE.
                                    boolean isValid = (keepDownloads && activity.isCachedFileAvailable(item.fileName));
                                    if (isValid)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the item fetched before the changes
                                // above.
                                CacheItem.CacheState itemStatus = item.state;
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    // Launch download
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        // Queued rows start downloading when auto download is on,
                                        // except for live streams and rows that are not
                                        // downloadable.
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrackInList))
                                {
                                    // Reset player status for media that has stopped playing
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A row still marked as playing or streaming that is no longer
                                    // the service's current track is reset to STOPPED.
                                    changed = true;
                                }
                            }

                            // Check player state for current track
                            if (isCurrentPlaylist && currentTrackInList)
                            {
                                CacheItem.CacheState status;
                                // The current track gets STREAMING, PLAYING or PAUSED from the
                                // service; if it is neither playing nor paused, its status is left
                                // as is.
                                if (activity.audioService.isPlaying())
                                {
                                    status = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Player state is irrelevant, only check downloads
                    int count = activity.playlist.size();
                    // Without a service, rows are checked only against the files on disk.
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            uri = track.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded)
                                {
                                    // A valid download needs no change and skips the changed flag.
                                    if (keepDownloads && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Rows neither flagged nor in the DOWNLOADED state are left
                                    // alone.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the fixes above, so each fix marks the
                                // list for a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object msg)
        {
            Boolean refreshList = (Boolean) msg;
            // Runs on the main thread and redraws only when the run was not cancelled and
            // something changed.
            if (!isCancelled() && refreshList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
