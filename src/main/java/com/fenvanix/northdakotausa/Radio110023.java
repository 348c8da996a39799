/*
 * Runs a radio screen: a track list with play, pause and stop controls, driven by a bound
 * AudioService that is commanded with start intents and reports back through local broadcasts.
 * onCreate either builds the playlist directly or, when it is expandable, asks the playlist
 * manager service to load or expand it, and PlaylistManagerReceiver installs the result. onStart
 * binds the player and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * the two must stay paired. playerConnection aligns the list with the service's playlist and runs
 * any pending auto-play. Row context menus show track info through dialogs 3 then 2, share a
 * track, or set sounds after a permission chain.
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
 * refreshPlaylistView hands this same instance to TrackListAdapter three times, so row taps come
 * back to onItemClick and long presses come back to onCreateContextMenu with the row index.
 */
public class Radio110023 extends AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    // Theme and UI colors
    private int toolbarColor;
    /**
     * Tint for the control icons and texts. applyThemeColor replaces it from the toolbar theme in
     * onCreate, and again from the swatch color when onToolbarSwatchReady fires.
     */
    private int textColor = -536870913;
    /**
     * Set in applyThemeColor to the toolbar theme's accent derived from textColor, or to textColor
     * itself when the theme attribute does not resolve.
     */
    private int toolbarTextColor = -536870913;

    // Label id for the "listening to" text
    int listeningLabelId = -1;

    // Permission request tracking (used for both ringtone/notification/alarm AND Write Settings)
    private int pendingPermissionType = -1;
    /**
     * Paired with pendingPermissionType: both hold -1 when no sound request is waiting, and both
     * are set before a permission prompt so that onActivityResult and onRequestPermissionsResult
     * know which type and track to continue with. The dialogs' negative and cancel paths, and
     * onRequestPermissionsResult, reset both to -1.
     */
    private int pendingTrackIndex = -1;

    // Player and service
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy. Almost every control
     * checks it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected, while bindRequested marks a bind call whose
     * connection may not have arrived yet. onStart checks both so it does not bind twice, and
     * onStop unbinds when either is set, so a bind that has not connected yet is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Follows the cache connection's callbacks.
     */
    private boolean cacheBound;
    /**
     * When null, the cache menu actions fall back to DOWNLOAD or DELETE start intents for
     * AudioCacheService instead of calling the service directly; the cancel action has no such
     * fallback.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcasts stay inside the app process. The three receivers below are registered on it
     * in onStart and unregistered in onStop, and a null receiver field means it is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Not looked up in onCreate: resetProgress finds it lazily, and onStop clears it. Progress
     * code therefore checks it for null and, without it, updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and kept across onStop, so progressUpdater and the blink
     * runnable can still post to it and change it.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. playTrackAt and onStop set it to null, which also makes
     * updatePlaybackUi rewrite the title from the service's now-playing text on its next call.
     */
    private TextView trackTitleView;

    // Booleans indicating the level of functionality of the audio file types
    private boolean ringtoneAllowed = false;
    /**
     * Context menu entries are added only for the flags that are set, and onContextItemSelected
     * checks the flag again before acting. The ringtone entry also needs isPhoneCapable.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Last text given to setTrackTitle. It is saved with the instance state and restored in
     * onCreate, so the title survives recreation, and it is compared with the no-track string to
     * decide whether a stop or a new text blanks the title.
     */
    private String statusText;
    /**
     * Blink phase for the time text: the blink runnable shows or hides the view by this flag and
     * then flips it.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity on the main thread, so work posted from the info task callbacks
     * runs there; showTrackInfo and the dialog 3 fallbacks post through it.
     */
    private final Handler handler = new Handler();

    // Store screen rotation
    private int rotation = -1;

    // Items for track info
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds dialog 2 and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved and restored with the instance
     * state, and copied into the dialog 2 views by onPrepareDialog, where a null or empty value
     * hides its heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is saved across recreation and reapplied by a post
     * after the description text is set; showTrackInfo resets it to 0 for every newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The running metadata query. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask infoTask;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and after recreation
     * onCreate uses its presence to keep the saved playlist from expiring while dialog 3 may still
     * need it.
     */
    AudioItem pendingItem;
    /**
     * isNewStream compares a live stream's uri with this value: an equal uri skips the query and
     * shows empty info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Items for playlist
    private Playlist playlist;
    /**
     * True when the track arrays hold entries the playlist manager can expand. It gates saving in
     * onStop, the reload in onRestart and, through needRefreshAction, the refresh menu item.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    /**
     * Used both to save the first fully visible row in savePlaybackState and to scroll back to
     * that row in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    private PlaylistCacheTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController infoDialogTask;

    // Auto play
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent, -1 when none. It is consumed once by playerConnection
     * or by refreshPlaylistView, whichever first sees both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    // Misc
    private boolean retainingInstance;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu, and null otherwise;
     * while it is null, updateRefreshMenuItem records the busy request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh busy indicator was asked for before the menu existed;
     * onCreateOptionsMenu applies it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * queueing another one.
     */
    private Toast toast = null;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /*
        AndromoActivity implementation
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same resource that onCreate sets as the toolbar title.
        return getString(R.string.Radio110023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
        End AndromoActivity implementation
     */

    /*
        Overridden Activity methods
     */

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Runs the superclass setup before any view lookup below.
        super.onCreate(savedInstanceState);

        // Broadcast stuff
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set initial toolbar title
        setToolbarTitle(R.string.Radio110023_activity_title);

        // Control panel
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            int controlsRes = R.layout.radio_controls;
            stub.setLayoutResource(controlsRes);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id; onToolbarSwatchReady later looks up music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // When inflation yields nothing, the stub is hidden so it takes no space in the
            // layout.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control may be absent from the inflated layout, so listeners are attached only to
        // the views that are found.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup recycler view
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Setup listening to text
        if (listeningLabelId == -1) {
            // Resolved once per instance; a new instance after recreation looks it up again.
            listeningLabelId = AppUtils.getAppNameRes(this);
        }

        // Variables for auto play
        boolean fromNotification = false;

        // Setup for the track info alert dialog
        boolean dialogNeedsItem = false;

        // Restore state
        if (savedInstanceState != null) {

            // Metadata dialog settings
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key is spelled LastBad7Html both here and in onSaveInstanceState, and the two
            // spellings must stay the same.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info request was running when the activity went away;
            // dialogNeedsItem then keeps the playlist from expiring below.
            dialogNeedsItem = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied to the title view; null means no text had been set before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress bar onset delay and needing refresh option
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is Playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the intent
        Intent intent = getIntent();
        // A fresh launch that did not come from the notification sets autoPlayPending, so the
        // first track plays once both the playlist and the service are ready. A recreation or a
        // notification tap does not. Without the extras, the defaults -1 and false apply.
        if (intent != null) {

            // Grab state sent by the service
           autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Did we get here via Notification?
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Determine if we should start playing on return
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Build the playlist unless the playlist manager is already busy with it
        if (!Radio110023_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine if there are any audio files of type "web" in the resource
            // values that can be expanded
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio110023_track_types,
                    R.array.Radio110023_track_files);

            // Generate playlist
            if (playlistExpandable) {

                // Enable the refresh menu
                needRefreshAction = true;

                // Try to load playlist
                long maxAgeMillis;
                // The age limit travels to the playlist manager as the MAX_AGE_MILLISECS extra in
                // loadPlaylist; a PLAYLIST_NOT_LOADED answer makes PlaylistManagerReceiver expand
                // the playlist instead.
                if (showingTrackInfo || dialogNeedsItem) {

                    // Do not expire playlist if dialog needs it
                    maxAgeMillis = 0L;
                } else {

                    // Expire playlist after 24 hours
                    maxAgeMillis = 86400000L;
                }

                // Load Playlist
                loadPlaylist(maxAgeMillis);
            } else {

                // Generate a playlist from the track lists
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset files are opened under this folder. The same string is used by
                // expandPlaylist and as the fallback folder in the dialog 3 asset lookup, so all
                // three must change together.
                expander.folder = "Radio110023/radio_playlist_481913_504518_110023";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio110023_track_files,
                        R.array.Radio110023_track_titles,
                        R.array.Radio110023_track_descriptions,
                        R.array.Radio110023_track_types);
                // The directly built playlist starts with repeat off and the shuffle mode from
                // preferences, the same settings that expandPlaylist gives its expander.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the download-and-play action sends
                // as PLAYLIST_ID.
                loaded.id = this.getClass().getName();
                playlist = loaded.build();

                // Refresh the UI
                refreshPlaylistView();
            }
        } else {

            // A load or expand is in progress

            // Set the playlist expandable flag
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation both flags came from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio110023_track_types,
                        R.array.Radio110023_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the busy indicator
            if (Radio110023_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets startProgressWhenReady, and
                // onCreateOptionsMenu shows the busy item later.
                updateRefreshMenuItem();
            }
        }

        // Set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into this same layout again.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme
        applyThemeColor(-1);
    }

    /**
     * Empty override: leaving the screen through the home key triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy () {

        // Cancel metadata query task (Metadata dialog)
        if (infoTask != null) {
            // cancel(true) also interrupts the task's background thread if it is still running.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Release reference to service
        audioService = null;

        // Call superclass
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player for podcasts
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind to the player
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart, or an onStop before
            // the connection arrives, still sees the request.
            bindRequested = true;
            Intent bindIntent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the same value this class writes into audioService.playerType
            // wherever it hands the service a playlist.
            bindIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

            // This will call onCreate() if the service is not started
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for player
        if (audioServiceReceiver == null) {
            // A receiver is registered only when its field is null, which onStop restores, so each
            // onStart and onStop pair registers and unregisters it once.
            final IntentFilter audioServiceFilter = new IntentFilter(
                    "com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            // An intent carrying a category that is not in the filter does not match, so such
            // broadcasts never reach the receiver.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register receiver for Set Ringtone Service
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register receiver for Playlist Manager Service
        if (playlistManagerReceiver == null) {
            // These action names include the activity name, so only this screen's playlist manager
            // broadcasts are received.
            final IntentFilter playlistManagerServiceFilter = new IntentFilter(
                    "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceFilter.addAction(
                    "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceFilter.addAction(
                    "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceFilter.addAction(
                    "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceFilter.addAction(
                    "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerServiceFilter);
            }
        }

        // Update UI with current state
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state on every pause, so refreshPlaylistView can restore
        // the row even if the process is killed later.
        savePlaybackState();

        // Flag that we are NOT retaining the instance
        retainingInstance = false;
    }

    /**
     * This callback runs only for a configuration change, after onPause has cleared the flag, so
     * the flag is true across a rotation and false after an ordinary pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Flag that we are retaining the instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {

        // Call super
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio110023_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the current playlist to the manager through a static setter
            // before starting the SAVE action.
            savePlaylist();
        }

        // Cancel the async task to reset the playlist cache
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind player
        if (serviceBound || bindRequested) {
            // unbindService is called even when only bindRequested is set, releasing a bind whose
            // connection has not arrived yet; both flags are reset so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the time blink and the progress updates. onStart and the reconnect start them
        // again when still paused or playing.
        stopProgressBlink();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Release references to controls
        trackTitleView = null;
        seekBar = null;

        // Remove the refresh menu item
        hideRefreshMenuItem();
    }

    /**
     * A textColor of -1 makes applyThemeColor derive the color from the toolbar theme; a color of
     * -1 leaves the control panel background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            // Set control panel color
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            // Found only if the inflated control root kept the music_controls id, as set up in
            // onCreate.
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu layout
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;
        // When shown, the share action is pinned to the toolbar with a fixed icon; otherwise it is
        // removed from the menu entirely.
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists. If a busy state was requested
        // before the menu existed, it is applied now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass sees the item: only ids left unhandled are passed
        // on.
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll and player state and asks the manager for a fresh
            // expansion, which shows the busy item until PLAYLIST_EXPANDED or an expansion error
            // ends it.
            case R.id.refresh: {

                // Save the current state
                savePlaybackState();

                // Expand or re-expand the playlist
                expandPlaylist();

                // Analytics values (currently unused)
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // This screen has no jump to the playing track; the entry only reports that there is
            // no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat modes are applied only when a playlist exists; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String listeningTo = "";

                // Share text prefers the service's now-playing text plus the uri of a remote item,
                // and a now-playing text equal to the no-track string adds no status. Example:
                // status "Song" and remote uri u give listening_to("Song"), a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, status);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText, which already wraps it in the listening_to string.
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(currentItem);
                }

                // When nothing could be described, the share text names the app instead.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, listeningLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through a start intent with the service's own stop action rather
                    // than a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Writes the dialog, status and menu flags that onCreate reads back; a key renamed here must
     * be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Call superclass
        super.onSaveInstanceState(savedInstanceState);

        // Save pending item
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save last bad HTML
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // If the Track Info dialog is showing
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog is shown; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Get the ScrollView
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);

        // Is Playlist expandable?
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Call superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Coming back from the background rechecks the manager's last status: EXPANDED re-expands,
        // SAVED reloads with a one-day limit, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio110023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the info view and dialog 3 the spinner that starts the query.
        // onPrepareDialog runs before each showing, so both refresh their content every time they
        // appear.
        switch (id) {
            case 2: {
                // If showingTrackInfo was cleared or the view was never inflated, the old contents
                // are left alone.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Title
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string instead.
                if (titleView != null) {
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length()
                                    > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Every field below follows the same rule: a non-empty value shows its heading,
                // divider and text, and otherwise all three are hidden so no empty heading
                // remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text has not been laid out yet,
                            // and ScrollView limits scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Dialog 3 starts the fetch for pendingItem; without one, an error task is posted
                // instead of starting a query.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio110023ErrorTask(this));
                    }

                    break;
                }

                // Receives the result of the async task that fetches track info
                StreamInfoTask.Listener listener = new Radio110023StreamListener(this, item);

                // Live streams query stream statistics unless the uri equals lastBadHtml, in which
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewStream(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {

                        // Nothing to fetch
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    break;
                }

                // Other items keep pendingItem set for the saved state while an asset or remote
                // task runs; both report to the same callback class.
                pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio110023TrackInfoCallback(this, item));
                    infoTask = assetTask;
                    try {
                        String file = item.uri;
                        // Before the playlist exists, the expander's folder string is used
                        // instead.
                        String path = playlist != null ? playlist.folder : "Radio110023/radio_playlist_481913_504518_110023";
                        if (path != null && !"".equals(path)) {
                            // Asset paths are relative to the playlist folder, or to the expander's
                            // folder before the playlist is loaded. For example, folder "f" and
                            // url "t.mp3" open "f/t.mp3", while a null or empty folder opens
                            // "t.mp3" as is.
                            file = path + "/" + file;
                        }
                        // openFd throws IOException for a missing asset or a compressed one; the
                        // handler below then shows basic info instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Clear pending item so we don't block future requests
                        // for track information
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            // The fallback is posted rather than run at once, so it runs after
                            // onPrepareDialog returns.
                            handler.post(new Radio110023ShowTrackInfoTask(this, item));
                        }
                    }
                    break;
                }

                // Any other item is fetched by uri through the remote task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio110023TrackInfoCallback(this, item));
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            // trackInfoView is replaced each time this dialog is created, and onPrepareDialog
            // fills whichever view is current.
            case 2: {

                // Load the dialog from our layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create an alert builder
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll and onPrepareDialog
                                // stops filling the view.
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
            }
            case 3: {
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancelling the spinner cancels the query and removes the dialog, so the
                        // next showDialog(3) creates it fresh; with no task running, the dialog is
                        // left as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the Write Settings page opened in requestSettingsPermission. If the
        // permission was granted, the stored request moves on to the storage check; if refused,
        // both pending fields are cleared.
        if (requestCode == 50) {  // REQUEST_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // User denied Write Settings
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Go back
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /*
        End overridden Activity methods
     */

    /*
        Interface TrackListAdapter.ItemClickListener implementation
     */

    @Override
    public final void onItemClick(int index) {

        // Index must be gte 0
        if (index < 0) return;

        // Play at the requested index
        playTrackAt(index);

        // Analytics values (currently unused)
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
        Interface TrackListAdapter.ContextMenuListener implementation
     */

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry carries the track index as its item id and the action as its group id, which
        // is how onContextItemSelected reads them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            // Setup the menu
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /*
        Interface View.OnClickListener implementation
     */

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent i;
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts its play action at the
                // playlist's current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    startService(i);

                    // Analytics values (currently unused)
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Determine the playlist to operate on
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Determine the playlist to operate on
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, taking the stored
                // preference as the current mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /*
        Context menu choices
     */
    @Override
    public boolean onContextItemSelected(MenuItem aMenuItem) {
        Intent intent;
        AudioItem item;

        // Get the track
        int trackIndex = aMenuItem.getItemId();
        // The item id is the track index set in onCreateContextMenu. -1 marks an entry that
        // does not belong to a track, so it goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(aMenuItem);
        }

        // Determine the group
        int group = aMenuItem.getGroupId();
        switch (group) {
            // Info opens dialog 3, whose onPrepareDialog starts the fetch for pendingItem.
            case 6: {
                // Get info for audio track
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }

                break;
            }

            case 1: {
                if (ringtoneAllowed) {
                    // Sound entries first need Write Settings. With it, the storage permission is
                    // checked next; without it, the request is remembered and the system settings
                    // page is offered.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, trackIndex);
                    } else {
                        // Request permission with Write Settings and remember the track
                        requestSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, trackIndex);
                    } else {
                        // Request permission with Write Settings and remember the track
                        requestSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, trackIndex);
                    } else {
                        // Request permission with Write Settings and remember the track
                        requestSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }
            case 4: {
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Same text builder as the toolbar share, with the app name as the
                            // fallback.
                            String listeningTo = buildListeningText(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, listeningLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            }

            case 11: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Group 11 downloads and then plays: a PLAY intent for the service is
                        // wrapped in a PendingIntent that the cache receives for when the file is
                        // ready. Each PendingIntent gets a fresh request code from IdGenerator, so
                        // one does not replace another built from an equal intent.
                        int cacheCode = IdGenerator.next();
                        Playlist thePlaylist = playlist;
                        String title = item.title;

                        // Create intent and put parameters in it so the service
                        // knows what to do after the file is downloaded
                        Intent cacheIntent = new Intent(
                                "com.fenvanix.northdakotausa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        cacheIntent.putExtra(
                                "com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                                trackIndex);
                        cacheIntent.putExtra(
                                "com.fenvanix.northdakotausa.extra.PLAYER_TYPE",
                                3);
                        if (thePlaylist != null) {
                            cacheIntent.putExtra(
                                    "com.fenvanix.northdakotausa.extra.PLAYLIST_ID",
                                    thePlaylist.id);
                        }
                        cacheIntent.putExtra(
                                "com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110023_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra(
                                    "com.fenvanix.northdakotausa.extra.TITLE",
                                    title);
                        }

                        // Set the playlist load intent
                        Intent loadIntent = Radio110023_PlaylistManager.createLoadIntent(
                                this,
                                "Radio110023_playlist.json");
                        // The manager's load intent for the playlist file travels along as a
                        // PendingIntent of its own.
                        cacheIntent.putExtra(
                                "com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        // Create pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                cacheCode,
                                cacheIntent,
                                0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise the same request goes out as a DOWNLOAD start intent with
                            // AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent finalIntent = new Intent(
                                        "com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                finalIntent.putExtra(
                                        "com.fenvanix.northdakotausa.extra.FROM_URI",
                                        item.uri);
                                finalIntent.putExtra(
                                        "com.fenvanix.northdakotausa.extra.AUTOPLAY",
                                        true);
                                finalIntent.putExtra(
                                        "com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(finalIntent);
                            }

                            // Analytics values (currently unused)
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    // Group 12 downloads without playing; live streams and items that cannot be
                    // downloaded are ignored.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent finalIntent = new Intent(
                                    "com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            finalIntent.putExtra(
                                    "com.fenvanix.northdakotausa.extra.FROM_URI",
                                    item.uri);
                            finalIntent.putExtra(
                                    "com.fenvanix.northdakotausa.extra.AUTOPLAY",
                                    false);
                            startService(finalIntent);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);

                // Analytics values (currently unused)
                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16: {
                // Pause and stop (groups 16 and 17) act only when this playlist is the service's
                // and the row is its current track, and they turn auto-play off first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 18: {
                // Group 18 resets the saved progress to 0. For the service's current track it also
                // stops playback; for other rows only the cache entry changes. Rows are redrawn
                // only when something changed.
                boolean updateNeeded = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Group 19 removes the cached file, either directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent finalIntent = new Intent(
                                    "com.fenvanix.northdakotausa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            finalIntent.putExtra(
                                    "com.fenvanix.northdakotausa.extra.FROM_URI",
                                    item.uri);
                            startService(finalIntent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(aMenuItem);
            }
        }

        // Every matched group reports true, even when its guard skipped the action, so the
        // superclass does not see the item.
        return true;
    }

    /*
        Content view Audio Service player connection
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService can still be null after this, so each use below tests it.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update UI based on service info
            updatePlaybackUi();

            // A service already paused on this playlist starts the time blink at once, as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            // Verify the tracks against those in the service
            if (playlist != null && audioService != null) {

                // Verify that the playlist is the same as the one the service will play
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces ours, so both sides
                // share one object and one current index; a non-matching one is left alone. An
                // empty or absent one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {

                        // Make sure we use the same playlist object
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Refresh the UI
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Sync the service with the UI
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic autoplay. The
                // early return keeps the second branch from also starting track 0, and both flags
                // are cleared so a later reconnect does not restart playback. Either plays only
                // when the service is stopped, or paused on a different playlist.
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /*
        Cache Service connection
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Points the cache service at its data files as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110023_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoDialogTask = null;
        }
    };

    private static String getEventName() {
        // Built from the activity type: "Radio" becomes "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Toggles the current time text on and off while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Shows or hides the time text by the current phase and then flips it;
            // stopProgressBlink forces the text visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * The playlist object reaches the manager through a static setter before the SAVE intent
     * starts it; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.SAVE", null,
                this, Radio110023_PlaylistManager.class);
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                "Radio110023_playlist.json");

        // Set current playlist
        Radio110023_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service, shows 0:00 when it is -1, and posts itself
            // again after one second while the service is playing. It posts on the seek bar when
            // one exists, and on the time view otherwise.
            if (audioService != null) {
                int seekPosition;
                String progressStr;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressStr = TimeFormat.format(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(progressStr);
                    } else {
                        progressStr = "0:00";
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(progressStr);
                    }

                    // Repeat every second as long as we are playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressStr = TimeFormat.format(seekPosition);
                        setCurrentTimeText(progressStr);
                    } else {
                        progressStr = "0:00";
                        setCurrentTimeText(progressStr);
                    }

                    // Repeat every second as long as we are playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
        Broadcast Receivers
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioServiceReceiver() {
        }

        // AudioService event listener
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Determine the type of broadcast from the intent action
            String action = intent.getAction();

            // Ignore events unless this playlist is the one in the service
            if (!isPlaylistPlaying()) {
                // Broadcasts are ignored while the service holds a different playlist, so playback
                // of another list does not change these controls.
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {

                // State has changed, update UI
                String state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string, since the extra is used as
                // it arrives.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and zeroes the progress before playback
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();

                        break;
                    // Stopped blanks the title unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Refresh playlist view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Set the title of the playing item
                String title = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A text that arrives while the service
                // is stopped is blanked, unless the no-track text is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {

                // Display the error message
                String msg = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Constructor
        public SetRingtoneReceiver() {
        }

        // Event listener
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Determine the type of broadcast from the intent action
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioCacheServiceReceiver() {
        }

        // AudioCacheService event listener
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Constructor
        public PlaylistManagerReceiver() {
        }

        // Event listener
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Determine the type of broadcast from the intent action
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlistsMatch is computed against the old playlist before it is replaced, so
                // the new list is attached only if the service had none or had the old one.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Get the current shuffle and repeat settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Try to load the current playlist
                Playlist serviceSavedPlaylist = Radio110023_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist comes from the manager's static slot, not from the intent;
                // an empty slot leaves the screen unchanged.
                if (serviceSavedPlaylist != null) {
                    // Set the current playlist
                    playlist = serviceSavedPlaylist;

                    // Set our shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    // Repeat is reset to OFF, while shuffle comes from the preferences.
                    playlist.shuffleMode = shuffleMode;

                    // Align the loaded playlist with the service
                    syncPlaylistState(playlist);

                    // Refresh and save the playlist
                    refreshPlaylistView();
                    // Each load is followed by a SAVE run through the manager.
                    savePlaylist();

                    // Attach the playlist to the audio service
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            } else if ("com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the load path but does not save here, because the expand
                // request already set SAVE_AFTER_EXPANDING; it also ends the refresh busy state.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Get the current shuffle and repeat settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceSavedPlaylist = Radio110023_PlaylistManager.getCurrentPlaylist();
                if (serviceSavedPlaylist != null) {
                    playlist = serviceSavedPlaylist;
                    // Set our shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Align the expanded playlist with the service
                    syncPlaylistState(playlist);

                    // Refresh the playlist
                    refreshPlaylistView();

                    // Attach the playlist to the audio service
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Remove the refresh menu icon
                hideRefreshMenuItem();

            } else if ("com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String strStatus = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for an unknown status name. Only an expansion error changes
                    // the screen, by ending the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide the refresh busy indicator as the update failed
                            hideRefreshMenuItem();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
        Utility methods
    */

    // Copies the service's position and state into a newly loaded playlist and attaches it
    private void syncPlaylistState(Playlist loadedPlaylist) {
        // When the service holds a different playlist object that matches the loaded one, the
        // loaded list takes its current index from it: the old index if its item is the service's
        // item, else that item's position by indexOf, then by uri. Example: the service plays uri
        // u, the old list says 4 but item 4 differs, and u sits at 2 in the new list, so 2 becomes
        // current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // sameAs compares with the activity's playlist field, and both callers pass that
                // field, so a service already holding the same object skips the index copy.
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.matches(loadedPlaylist)) {
                        // A non-matching service playlist leaves everything untouched, including
                        // what the service holds.
                        return;
                    }

                    // Get the most up-to-date track index from the audio service
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range keeps the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy the current state from the audio service
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, already held this object, or passed the
            // index step; in each case the service now holds the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for any non-null uri other than the stored one; a null uri counts as not new, so a live
     * item without a uri shows empty info.
     */
    private boolean isNewStream(String html) {

        // If not the same, return true
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A cached file counts only when the cache service is bound and a file exists at the path that
     * service reports for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shuffle and repeat preferences live in this named file, apart from the getPreferences file
     * that holds the scroll row and player state.
     */
    private SharedPreferences getPrefs() {

        // Return share preferences
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlaylistPlaying() {

        //
        // The playlist that owns the current track playing is the current
        // playlist of items playing in the audio service.
        //
        boolean result = false;

        // Whether the service is playing this screen's list; broadcasts, button states and
        // previous/next all depend on this check.
        if (audioService != null && playlist != null) {
            result = (playlist.matches(audioService.getPlaylist()));
        }

        return result;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then performs any pending auto-play once a service is bound.
     */
    private void refreshPlaylistView() {

        // Check for null view
        if (recyclerView == null) {
            return;
        }

        // Make sure we have a valid list adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio110023));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter)adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState, or 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track comes before first-track auto-play, and each plays only when the
            // service is stopped, or paused on another list. Both branches fall through to clear
            // autoPlayPending; with neither pending, the method returns.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            // Same logic either way
            autoPlayPending = false;
        }
    }

    /**
     * A stored preference wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. valueOf throws if the stored name is not a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be different objects,
     * and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns only after the preferences file has been written.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and into the playlist field directly, then is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * One toast is reused: the first call creates it with empty text, and later calls only replace
     * its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the title, then album, artist and year in parentheses, then the uri for remote items,
     * and wraps the result in listening_to. Example: title T, artist A, year Y and no album give
     * "T (A, Y)". Without a title the bare uri is used, and with neither the format receives an
     * empty string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName == null || trackName.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningTo = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add the song
                listeningTo += trackName;

                // Attach the track info
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            listeningTo += artist;
                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningTo += year;
                        }
                    }
                    listeningTo += ")";
                }

                // Attach the URL if it may be shared
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
        }

        // Use customized listening to resource
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * The expander's built playlist is stored as the manager's current playlist, while the
     * resource ids, the file name and the save flag travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio110023_PlaylistManager.class);

        // Describe the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110023/radio_playlist_481913_504518_110023";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // Set the current playlist
        Radio110023_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the data resource ids for the remote task
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110023_track_files);
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110023_track_titles);
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110023_track_descriptions);
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110023_track_types);

        // Store the filename
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                "Radio110023_playlist.json");

        // Save the playlist compilation when done
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Add refresh menu icon
        updateRefreshMenuItem();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent(
                "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.LOAD", null,
                this, Radio110023_PlaylistManager.class);
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                "Radio110023_playlist.json");
        intent.putExtra(
                "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);
        startService(intent);
    }

    /**
     * Called from the task callbacks. It clears the pending request at once, then builds the
     * dialog text and shows dialog 2 on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Clear the pending request
        infoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        // Run on UI thread
        handler.post(new Runnable() {
            @Override
            public final void run() {

                // Remove dialog
                removeDialog(3);

                // Stream statistics fill the stream statistics field, and a reported stream title
                // goes under the item title after a blank line. Example: item "Radio" with stream
                // title "Song" gives "Radio", an empty line, then "Song".
                if (info != null && info != StreamInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    // Set the dialog title
                    trackInfoTitle = info.getStreamTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;

                    // Set the dialog view fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    StringBuilder sb = new StringBuilder();
                    // A nonzero status is shown as online.
                    sb.append(getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(lineSeparator);
                    sb.append(
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = sb.toString();
                    trackInfoDescription = item.description;
                } else {
                    // Without statistics, only the title and description are kept; every other
                    // field is emptied so onPrepareDialog hides it.
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                }

                // Reset the scroll location
                trackInfoScrollY = 0;

                // Set a flag that we are showing the dialog
                showingTrackInfo = true;

                // Show the dialog
                showDialog(2);
            }
        });
    }

    private boolean isPhoneCapable() {

        // Get system telephony manager
        boolean isPhone;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service counts as phone-capable; only a reported
        // PHONE_TYPE_NONE rules out ringtones.
        isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    /**
     * Expands the refresh item's action view as the busy indicator, or records the request for
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing also cancels any deferred busy request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopProgressBlink() {
        // Stopping also leaves the time text visible, but only when the time view exists.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Update UI based on playback status
    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. A missing title view is refreshed from
        // the service, and the one-second progress loop is restarted, with any queued run removed
        // first so loops do not pile up.
        if (audioService != null && isPlaylistPlaying()) {
            int seekPosition;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                setCurrentTimeText(
                        (seekPosition != -1) ?
                                TimeFormat.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaybackState() {
        // Store current state in shared prefs
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, when no row is fully visible, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = pos != -1 ? pos : 0;

            // Store the first visible track index and the player state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Write Settings is a special permission only from API 23; older versions always allow the
     * write.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then offers the system Write Settings page; the result comes back to
     * onActivityResult with code 50.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Show dialog to go to Android system settings
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Use the Android system settings page to enable Write Settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                                startActivityForResult(intent, 50);  // REQUEST_WRITE_SETTINGS
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear any pending permission request
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear any pending permission request
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order for mounted external storage, a valid item, an item that is not a live
     * stream and, for ringtones, a phone-capable device, then passes the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(int type, int trackIndex) {

        // Get external storage state
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            // Get the audio item
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams cannot be used as sounds
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Start the background process
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, so callers pass only the
     * three TYPE constants.
     */
    private String getRingtoneTypeName(int type) {

        // Determine the type of ringtone to display in the message
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * type is the menu code 1, 2 or 3, reused as the permission request code so that
     * onRequestPermissionsResult can map it back to a sound type. With storage already granted,
     * the sound is set at once and the pending pair is cleared.
     */
    private void requestPermissionAndSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Do we need to explain why?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path uses pendingPermissionType as the
                                        // request code, which at this point equals type.
                                        ActivityCompat.requestPermissions(Radio110023.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // Request permission automatically
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (type) {
                case 1:
                    setRingtoneOfType(RingtoneManager.TYPE_RINGTONE, trackIndex);
                    break;
                case 2:
                    setRingtoneOfType(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
                    break;
                case 3:
                    setRingtoneOfType(RingtoneManager.TYPE_ALARM, trackIndex);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, because the permission callback carries only the
        // request code; a denial or an empty result only clears the pair.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update UI based on user actions
    private void playTrackAt(int trackIndex) {

        // Got index of selected track, play or pause
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; with no adapter or no item, nothing is sent to the
        // service.
        AudioItem item = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            newIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
            startService(newIntent);
            // Clearing the title view makes updatePlaybackUi write the service's now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls; when bound, they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {

        // Remember the status text
        statusText = title;

        // Set the UI
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        // Set the UI
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The flag is combined with isPlaylistPlaying, so a service playing another list still shows
     * play here; play and pause are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Test for match to current playlist
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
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
     * -1 asks for the theme's primary color, and any other value is used directly.
     * toolbarTextColor then gets the same theme's accent, with textColor as the fallback.
     */
    private void applyThemeColor(int aColor) {
        if (aColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = aColor;
        }
        toolbarTextColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Set icon/text colors
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        image = findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Brings the cache state of the playlist's items in line with the player
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Radio110023 activity;

        /**
         * Two passes of the same shape. With the player bound, the pass also clears stale PLAYING
         * or STREAMING marks and mirrors the player's state on its current track; without it, only
         * the downloaded flag is reconciled with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {

            // Variable to hold state change flag
            boolean updated = false;

            // Verify that we have something to cache
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {

                // Get the settings
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {

                    // Get the current track item of the audio service
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are matched against the empty item,
                    // so no row counts as the service track.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    for (int ix = 0; ix < max && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isServiceTrack = item.matches(serviceItem);

                            // Fetch the status (may be missing for streams)
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem dbItem = activity.audioCacheService.getCacheItem(filename);
                                // A downloaded mark survives only if caching is on and the file
                                // exists. A DOWNLOADED state without the mark becomes downloaded,
                                // or resets to NONE, by the same test.
                                if (dbItem.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(dbItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                } else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(dbItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // status comes from dbItem as fetched before the updates above, so
                                // it reflects the row's state at the start of this iteration.
                                CacheItem.CacheState status = dbItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isServiceTrack)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mirror the player state on the service's track
                            if (isCurrentPlaylist && isServiceTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the row's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(filename, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int max = activity.playlist.size();
                    for (int ix = 0; ix < max && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem dbItem = activity.audioCacheService.getCacheItem(filename);
                                if (dbItem.downloaded) {
                                    if (cachingEnabled && activity.cachedFileExists(dbItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(filename, false);
                                } else {
                                    if (dbItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(dbItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The flag tells onPostExecute whether the rows need to be redrawn.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Refresh the list if the task was not cancelled and something changed
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
