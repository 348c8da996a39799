/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService: commands
 * go to the service as action intents via startService, while state is read straight from the
 * bound instance. The playlist is either built at once from resource arrays or, when those arrays
 * describe an expandable playlist, loaded, expanded and saved by Radio110029_PlaylistManager,
 * which reports back through local broadcasts to PlaylistManagerReceiver. Service broadcasts
 * update the title, elapsed time, seek bar and play/pause buttons. A track-info dialog is filled
 * by background metadata tasks. Binding and receiver registration are set up in onStart and
 * released in onStop, and playlist and track-info state survive recreation through the
 * saved-instance Bundle.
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
 * Also serves as the click listener for the transport buttons and as TrackListAdapter's row-click
 * and context-menu callback. The adapter reports a row only by its position, and that position is
 * used as the playlist index everywhere in this class.
 */
public class Radio110029 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Assigned from the binder in onServiceConnected and set to null in onDestroy. Most methods
     * null-check it because it is absent until the asynchronous bind completes.
     */
    private AudioService audioService;
    /**
     * Assigned when the cache service connects. While it is null, the download, delete and
     * download-then-play menu actions fall back to starting AudioCacheService with intents that
     * carry the track uri as an extra.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass stops once the activity is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog is showing,
     * restored in onCreate, reapplied after the description is set, and reset to 0 when new info
     * arrives in showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Dialog 2 displays these strings. showTrackInfo fills them (the tag-reading callbacks also
     * feed dialog 2), and they round-trip through the saved Bundle so a recreated dialog shows the
     * same text. Any that is null or empty hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before showDialog(3) because
     * onPrepareDialog starts the fetch from it. It is cleared when results arrive or the fetch is
     * cancelled, and a non-null value in saved state marks a fetch that was still running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the live stream whose info lookup last failed. isDifferentFromLastBad compares
     * against it, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that Radio110029_PlaylistManager
     * must expand. In that case the playlist is loaded, saved and refreshed through the manager,
     * and the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first place that
     * sees both the playlist and the service consumes it and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean pausedForConfigChange;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and other code compares it
     * with the no-track string before blanking the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Null when the refresh item was removed from the menu or the menu has not been created yet.
     * startRefreshAnimation then defers the animation instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Together with audioServiceBinding, keeps onStart from issuing a second bind while one is
     * pending. onStop clears both and unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    /**
     * A pending request to animate the refresh item. onCreateOptionsMenu honours it once the item
     * exists, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean needsRefresh;

    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheStatusListener;

    /**
     * These views are looked up lazily by the helpers that use them. onStop resets seekBar and
     * titleView to null so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once, and the
     * share fallbacks use it.
     */
    int appLabelId = -1;
    /**
     * Remembers which sound action waits for a permission: 1 ringtone, 2 notification sound, 3
     * alarm sound, matching the context-menu group ids. pendingTrackIndex holds the track
     * position. -1 in both means nothing is pending, and every permission path resets them to -1
     * when it finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * These start values are replaced by applyToolbarColors, which onCreate calls, and again by
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on. With the three sound flags false, the ringtone, notification
     * and alarm entries are never added and those groups do nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies. It is toggled after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Metadata results
     * use it to reach the dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate. It stays -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Index taken from the "AutoPlayTrack" intent extra, or -1. It takes priority over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs by
     * BlinkTimer make it blink while paused. Because a stop can leave the view hidden, every
     * caller that stops the timer sets the view visible again.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and
     * time label. A position of -1 means none is known and shows "0:00". It reposts itself only
     * while the service is playing, so pause or stop ends the loop; updateNowPlayingUi and onStop
     * add and remove it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable is rescheduled on the seek bar when one exists, otherwise on
                    // the time view. onStop therefore removes callbacks from both.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the service. The later null checks allow for
            // that reference being empty.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;

            // After a rebind this refreshes the title, time, progress loop and buttons from the
            // live service state.
            updateNowPlayingUi();

            // onStop stopped the blink, so a rebind while this playlist is paused starts it again.
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Blink the time display while paused.
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // If the service has no playlist, it takes ours with autoplay off. If it already holds
            // a matching one, the activity and the adapter switch to the service's instance, so
            // both see one current index and one state. A different playlist in the service is
            // left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Assumes recyclerView was set in onCreate, which happens before onStart binds
                    // the service.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play happens here only if the playlist already exists when the service
                // connects; otherwise refreshPlaylistAdapter does it once the playlist arrives.
                // Whichever of the two comes second performs it, with the same stopped-or-paused
                // check. An explicit AutoPlayTrack wins over autoPlayOnStart, and both are cleared
                // so playback is tried only once.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack  = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared. The audioService reference is kept until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The current file name is set before the activity's own cache list is loaded from its
            // file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110029_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    // region Activity Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title and type strings identify this screen to the analytics code in
        // AndromoActivity.
        return getString(R.string.Radio110029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Left empty, so anything the superclass does when the user leaves is not run here.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Share is pinned to the toolbar when showShareAction is set and removed otherwise. The
     * refresh item is kept only when needsRefresh is set. If an animation was requested before the
     * menu existed, it starts now that the item can be found. The result comes from
     * AndromoActivity's three-argument variant, told that nothing was handled yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        final boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // When refresh is removed, refreshMenuItem is nulled so later animation requests are only
        // recorded in refreshAnimating.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, handled);
        return result;
    }

    /**
     * handled starts true, and any case that sets it false is passed on to the superclass. The
     * shuffle items are always passed on after changing the mode. The repeat items are passed on
     * only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text comes from the service's now-playing text plus the uri of a remote item.
            // Without a service track, it falls back to the playlist's current item, and if still
            // empty, to "listening to" with the app name. Example: title "Song" and remote uri "u"
            // give the listening_to string formatted with "Song", then " u".
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            // Saves the list position first, then asks the manager to rebuild the playlist from
            // the resource arrays. That starts the refresh animation, which the expanded or error
            // broadcast later stops.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The stop is sent as an intent to the service class instead of a direct call, like
            // the other transport commands.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * A background of -1 leaves the control bar's colour alone. The text colour goes to
     * applyToolbarColors, where -1 means "take it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched. These are managed dialogs, so onPrepareDialog runs on every showDialog, and both OK
     * and cancel clear showingTrackInfo, which stops onSaveInstanceState from reopening the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item so a
                // recreated activity does not refetch, and removes the managed dialog so it is not
                // restored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastView != null) {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new description has been laid out and the scroll range is
                            // known.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetch starts when the progress dialog is prepared, so pendingTrackItem must
                // be set before showDialog(3). Live streams, assets and remote files each use
                // their own task. The stream lookup reports to Radio110029StreamListener, which
                // calls showTrackInfo; the tag reads report to Radio110029TrackInfoCallback, and
                // an asset that cannot be opened goes to Radio110029ShowTrackInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The last live stream whose lookup failed for good
                        // (Radio110029StreamListener) is remembered in lastBadHtml. Asking again
                        // for the same stream skips the network fetch
                        // and shows the empty info straight away. A null uri never counts as
                        // different, so it is never fetched.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;

                            StreamInfoTask.Listener listener = new Radio110029StreamListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new Radio110029TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            String fileName;
                            try {
                                fileName = item.uri;
                                // Assets live under the playlist folder when one is set, e.g. uri
                                // "a.mp3" with folder "f" opens "f/a.mp3". Before the playlist
                                // is loaded, the folder the expander uses is taken instead.
                                String folder = (playlist != null) ? playlist.folder :
                                        "Radio110029/radio_playlist_481913_504518_110029";
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then drops the task and pending item and posts a task that
                                // shows whatever info the item already carries.
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Radio110029ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, for example after state was lost, an error task is
                    // posted instead of fetching.
                    handler.post(new Radio110029ErrorTask(this));
                }
                break;
        }
    }

    /**
     * Request 50 returns from the system write-settings screen. The result code is ignored and the
     * permission is checked again. If granted and an action is pending, it continues to the
     * storage-permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Order matters here. The control stub must be inflated before the buttons are looked up, and
     * the RecyclerView and layout manager must exist before any playlist is built, because
     * refreshPlaylistAdapter attaches the adapter to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110029_activity_title);

        // The stub is replaced by the radio controls layout. With NO_ID as the inflated id, the
        // inflated root does not take the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameRes(this);
        }

        // Restore the track info state saved in onSaveInstanceState.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog, or a fetch that was still pending, counts as getting track
            // info. That choice sets the max age used when the saved playlist is loaded below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playFromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            playFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity (non-null state) or a launch from the notification must not start
        // playback by itself.
        autoPlayOnStart = ((savedInstanceState == null) && !playFromNotification);
        // If the manager is already loading, no second load is started. On a fresh create it
        // decides whether the refresh action is needed, and if an expansion is running the
        // animation is shown at once. The resulting playlist arrives later through
        // PlaylistManagerReceiver.
        if (Radio110029_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110029_track_types, R.array.Radio110029_track_files);
            }

            if (Radio110029_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110029_track_types, R.array.Radio110029_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The argument is the maximum age of the saved playlist file in milliseconds: 0
                // while track info is involved, otherwise 86400000, which is 24 × 60 × 60 × 1000,
                // one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else {
                // A non-expandable playlist is built here at once from the four resource arrays,
                // using the same asset folder onPrepareDialog falls back to, and is attached to
                // the list immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110029/radio_playlist_481913_504518_110029";

                Playlist.PlaylistExpander withTracks =
                    expander.fromResources(this,
                            R.array.Radio110029_track_files,
                            R.array.Radio110029_track_titles,
                            R.array.Radio110029_track_descriptions,
                            R.array.Radio110029_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();

                playlist = withTracks.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not act on a destroyed activity. Clearing
     * pendingTrackItem here does not affect the saved Bundle, which was written earlier.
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
     * On return from the stopped state, an expandable playlist is refreshed to match the manager's
     * last status. EXPANDED expands again, and SAVED reloads the saved file if it is no older than
     * one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio110029_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with the START action and player type 3, guarded so a pending bind is
     * not repeated. Each receiver is created and registered only when its field is null, which
     * onStop restores, so every start registers each one exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                Intent startServiceIntent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
                startServiceIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        pausedForConfigChange = false;
    }

    /**
     * An expandable playlist is written out unless the manager is already saving. Then the cache
     * pass is cancelled, the service is unbound (including a bind that has not completed), all
     * three receivers are unregistered, and the blink and progress loops are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio110029_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The rebind in onStart restarts the blink when paused and the progress when playing.
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Nulling these makes the next setTrackTitle or updateNowPlayingUi look the views up
        // again, and lets updateNowPlayingUi see that the title needs resetting.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change. onPause clears the
        // flag again.
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only while a fetch is running, and the scroll offset only while
     * the dialog is showing. The restore in onCreate uses these to tell a fetch in progress from
     * an open dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * The group id chooses the action and the item id carries the track position set in
     * onCreateContextMenu. Groups that are handled return true even when their checks fail and
     * nothing happens. Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId() != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a sound needs two grants. When WRITE_SETTINGS is missing, the user is
                // sent to the system screen first; otherwise setAsWithPermission checks storage
                // permission. The group number doubles as the request code.
                case 1:
                    if (canSetRingtone) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, item.getItemId());
                        } else {
                            setAsWithPermission(1, item.getItemId());
                        }
                    }
                    break;

                case 2:
                    if (canSetNotificationSound) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, item.getItemId());
                        } else {
                            setAsWithPermission(2, item.getItemId());
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarmSound) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, item.getItemId());
                        } else {
                            setAsWithPermission(3, item.getItemId());
                        }
                    }
                    break;

                // Both play groups start the chosen track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Download-then-play. A PLAY intent for this track and playlist is wrapped in a
                // PendingIntent, along with a load PendingIntent for the manager, and handed to
                // the cache service to fire after the download. Each PendingIntent gets its own
                // request code from IdGenerator, so the system does not treat them as the same
                // PendingIntent. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = this.playlist;
                            String playlistTitle = audioItem.title;
                            Intent playAfterDownloadIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", item.getItemId());
                            playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio110029_PlaylistManager.getIntentPrefix());
                            if ((playlistTitle != null) && !playlistTitle.isEmpty()) {
                                playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", playlistTitle);
                            }

                            Intent loadIntent = Radio110029_PlaylistManager.createLoadIntent(this, "Radio110029_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playAfterDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId,
                                    playAfterDownloadIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent startDownloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
                                    startDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(startDownloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only. It goes to the bound cache service directly, or through a
                // DOWNLOAD intent with autoplay off when the service is not connected.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent startIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. Otherwise the item is still reported as handled.
                case 16:
                    if (audioService != null) {
                        boolean playlistPlaying;
                        if (playlist != null) {
                            playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                        }
                        else {
                            playlistPlaying = false;
                        }

                        if (playlistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean playlistPlaying;
                        if (playlist != null) {
                            playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                        }
                        else {
                            playlistPlaying = false;
                        }

                        if (playlistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // Resets the saved progress of the chosen track to 0 in the cache, first stopping
                // playback if that track is current. The list is redrawn so the row shows the
                // reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());

                        boolean updated = false;
                        if (playlistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Shares the chosen row using buildNowPlayingText, with toasts when there is no
                // playlist or no item at that position.
                case 4:
                    if (canShare) {
                        intent = null;

                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelId));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request codes 1 to 3 are the sound types used by setAsWithPermission. A grant goes on to
     * setAsSound for pendingTrackIndex, while a refusal or cancellation (empty arrays) does
     * nothing. The pending pair is reset for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this activity's playlist to the service and asks it to play the playlist's
     * current index, or 0 without a playlist. Previous and next go through the service when it is
     * playing this playlist; otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved or
                // current mode that getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int currentPosition) {
        if (currentPosition < 0) {
            return;
        }

        playTrackAt(currentPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and each item id is
     * the row position. Nothing is added for an invalid position, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (canSetRingtone) {
                if (Radio110029.this.hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            
            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    // region Private Classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * player's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // on null or an unknown name.
                String stateString = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it is already showing the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi restarts the one-second progress loop, which stops
                        // itself when playback stops.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so the row indicators follow the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, any other
                // text is replaced by an empty title unless the title currently shows the no-track
                // string.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives ringtone results and errors but changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reset its repeat mode to OFF,
     * apply the saved shuffle mode, and make it the activity's playlist before syncing it with the
     * service and the list. Only LOADED saves it back and restarts the paused blink, and only
     * EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist counts as a match.
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio110029_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio110029.this.playlist = playlist;

                    syncServicePlaylist(Radio110029.this.playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(Radio110029.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Blink the time display while paused.
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio110029_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio110029.this.playlist = playlist;

                    syncServicePlaylist(Radio110029.this.playlist);
                    refreshPlaylistAdapter();

                    if (matches) {
                        audioService.setPlaylist(Radio110029.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with what the service is playing.
     * The activity field must be assigned before execute, since doInBackground reads the
     * activity's playlist and services from a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio110029 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item;
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is missing, or any
                                // downloaded entry while caching is disabled, is set back to not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean downloaded = cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are started, except live
                                // streams and items that cannot be downloaded.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // live service state.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    service.setStatus(uri, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    service.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the file-existence checks run. The continue
                    // skips a downloaded entry whose file is present.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item;
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (downloaded) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    // endregion

    // region Private Methods
    private void loadPlaylist(long maxAgeMs) {
        Intent intent;

        intent = new Intent("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.LOAD", null, this, Radio110029_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110029_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Called by the stream listener with the lookup result. The task state is cleared at once and
     * the dialog work is posted to the main thread. A null or empty result shows only the item
     * title; otherwise a non-empty stream title is added after two line breaks, for example
     * "Item", blank line, "Live". The status line reads online for a non-zero status, and listener
     * counts and bitrate follow.
     */
    void showTrackInfo(final AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final StreamInfo info = streamInfo;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutCastText;

                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        shoutCastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getStreamTitle() :
                                item.title;

                        shoutCastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutCastText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so it can be saved
     * and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * At most one of play and pause is visible. playing counts only while this activity's playlist
     * is the one in the service, so another player's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean itemsPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (itemsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (itemsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With lastBadHtml "u1": "u2" gives true, "u1" gives false, and a null uri always gives false.
     */
    private boolean isDifferentFromLastBad(String trackUri) {
        boolean different = ((trackUri != null) && !trackUri.equals(this.lastBadHtml));
        return different;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Stores the first fully visible row (-1, meaning none, is stored as 0), the playlist's player
     * state and its current index in the activity's private preferences. refreshPlaylistAdapter
     * reads the row back to restore the scroll.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int firstVisiblePos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefsObj = getPreferences(Context.MODE_PRIVATE);

            if (prefsObj != null) {
                SharedPreferences.Editor editor = prefsObj.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);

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
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast. On success,
     * SetRingtoneService gets the item, the playlist's asset folder and the ringtone type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio110029.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio110029.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio110029.this, SetRingtoneService.class);

                            intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio110029.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio110029.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio110029.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The title is reset only while titleView is null, which is after onStop or playTrackAt. The
     * progress loop is removed from both views before it is reposted, so at most one loop runs.
     * Nothing happens unless the service is playing this activity's playlist.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressRunnable);
                    }
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Merges the state of the service's playlist into a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's playlist is not the same as the activity's current one, the new
                // playlist must match it or nothing is handed over. The index then comes from the
                // service playlist, or, when that index is -1 or no longer points at the playing
                // item, from the new playlist by item and then by uri. An index that is still
                // invalid leaves the new playlist's own index.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Player state is copied from the service whenever the service had a playlist, so
                // the list shows the live state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registers an empty expander-built playlist with the manager, then asks the manager to fill
     * it from the four resource arrays and save the result to the playlist file. The animation
     * runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio110029_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110029/radio_playlist_481913_504518_110029";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist expandablePlaylist = expander.build();
        Radio110029_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110029_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110029_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110029_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110029_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110029_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the text inside the listening_to string. A title is followed by whichever of artist,
     * album and year are present, in parentheses with commas, then a space and the uri for remote
     * items. Example: title "T", artist "A", year "Y" gives "T (A, Y)". An item without a title
     * uses its uri, and a null item inserts an empty string.
     */
    private String buildNowPlayingText(AudioItem current) {
        String nowPlayingText = "";
        if (current != null) {
            String trackTitle = current.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = current.artist;
                String trackAlbum = current.album;
                String trackYear = current.year;

                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                if (current.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += current.uri;
                }
            } else {
                String uri = current.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = current.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. It also runs the once-only auto-play check when the service is already
     * bound. The auto-play in onServiceConnected covers the opposite order.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio110029));
        }
        else {
            TrackListAdapter audioListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefsObj = getPreferences(Context.MODE_PRIVATE);
        if (prefsObj != null) {
            int listPos = prefsObj.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listPos);
            }
        }

        // Auto-play from here only starts a track if it will not interrupt anything. That means
        // either the service is stopped, or it is paused on a playlist that is not ours. In
        // every case the request is cleared afterwards, so it is tried at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean pausedPlaylist = audioService.isPaused() && !matches;
                if (serviceStopped || pausedPlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean pausedPlaylist = audioService.isPaused() && !matches;
                if (serviceStopped || pausedPlaylist) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this shared preferences file. The list position and current
     * track use the activity-private preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be
     * different instances, then persists it so getShuffleMode returns it later.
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

        SharedPreferences prefsObj = getPrefs();
        if (prefsObj != null) {
            SharedPreferences.Editor editor = prefsObj.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist gets it directly, and the
     * value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefsObj = getPrefs();
        if (prefsObj != null) {
            SharedPreferences.Editor editor = prefsObj.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * -1 asks for the toolbar theme's primary colour; if the theme attribute is missing, the
     * previous accent is kept. The text colour comes from the theme's accent with the chosen
     * colour as fallback. The accent then tints the play, pause and stop icons and colours the
     * title and time text.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        toolbarTextColor = this.accentColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.accentColor);
        }

        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is registered as the manager's current one before the SAVE intent is started,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.SAVE", null, this, Radio110029_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110029_playlist.json");
        Radio110029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the action, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request 50, which onActivityResult handles. Cancel, back, or any other
     * button drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Without storage permission, the rationale dialog is shown first when the system asks for
     * one, and the request then uses pendingRequestCode. Otherwise the request is made straight
     * away. The request code is the sound type, so onRequestPermissionsResult can finish the
     * action. With the permission already held, the sound is set and the pending pair cleared
     * here.
     */
    private void setAsWithPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio110029.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist index is moved before the adapter lookup, so the list and the service agree on
     * the current track. recyclerView must already exist. If the service is not bound yet, the
     * same play intent is used to bind, and onServiceConnected then refreshes the screen.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the title view makes updateNowPlayingUi write the new track's title.
            titleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The saved preference wins. Without one, the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefsObj = getPrefs();
        String modeName = (prefsObj != null) ? prefsObj.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * True only when the service is known and its playlist matches this activity's. Broadcast
     * handling, button states and the prev/next routing all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing telephony manager is treated as having telephony. Only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * The refresh item's action view is expanded to show progress. Without the item, the request
     * is kept in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // The Action Bar isn't ready yet, set this up so that when it is created,
            // the animation is started.
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Builds "radio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // endregion

}
