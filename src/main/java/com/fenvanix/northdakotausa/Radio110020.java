/*
 * Drives a radio track-list screen: it lists tracks, shows play, pause and stop buttons, and
 * passes playback to a bound AudioService through intents. The playlist is either built at once
 * from resource arrays or requested from the Radio110020_PlaylistManager service. That service's
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts replace the activity's
 * playlist and reconcile its current track with the playlist the service already holds. onStart
 * binds the service and registers three local receivers, and onStop undoes both and saves the
 * playlist, so the receivers deliver updates only between those two calls. Context menu actions
 * per track either set a phone sound through a two-step permission flow or fetch track details;
 * the details path shows a spinner dialog (id 3) whose loader ends by opening the details dialog
 * (id 2).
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

public class Radio110020 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean debugMode = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Set from onToolbarSwatchReady when the swatch is not -1, and used as the background colour
     * of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and re-applied in onCreate, and the audio receiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still hold the earlier service; each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered; the null check in onStart keeps the receiver from being
     * registered twice, and onStop clears it after unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheServiceConnection; separate from audioServiceBound, which tracks the
     * playback service.
     */
    private boolean serviceBound;
    /**
     * When this is null, the download and delete menu actions fall back to startService intents to
     * AudioCacheService, and the cancel action does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible activity.
     */
    private Radio110020.CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and re-applied after the
     * description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog. showTrackInfo or the loader callback fills these,
     * onSaveInstanceState stores them, and onPrepareDialog shows each section only when its string
     * is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3) and cleared when a
     * result arrives or the spinner is cancelled. It is also saved as the "GettingTrackInfo"
     * parcelable so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running details loader, kept so that cancelling the spinner or destroying the activity
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream server that answered with a bad response or an HTTP status error. A
     * live track whose uri equals it skips the network fetch and shows empty server data. Saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides whether
     * onCreate loads the saved JSON, whether onRestart reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshAdapter or
     * onServiceConnected consumes it once, starting track 0 if the service is idle.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while the menu is not built or after the item was removed.
     * When it is null, startRefreshAnimation records the request in refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts the animation once the item exists. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; only an expandable playlist sets it.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is open, or should reopen after recreation; the dialog's OK
     * button and its cancel path both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected replaces it with the service's own object when
     * the two match, so from then on both read and change one shared instance.
     */
    private Playlist playlist;
    private AudioCacheController pendingLoad;
    /**
     * Looked up on first need and cleared in onStop. While it is null, progressUpdater and the
     * receiver update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet. onCreate fills it from AppUtils.getAppNameRes.
     */
    int stationId = -1;
    /**
     * Sound type of a permission request still under way: 1 for ringtone, 2 for notification, 3
     * for alarm, or -1 for none. Both permission dialogs, onActivityResult and
     * onRequestPermissionsResult share it.
     */
    private int pendingPermissionCode = -1;
    /**
     * List position of the track for the pending request, or -1; it is reset together with
     * pendingPermissionCode when the flow ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyToolbarTint replaces it.
     */
    private int accentColor = -536870913;
    /**
     * Derived in applyToolbarTint from the toolbar theme's accent, with accentColor as the
     * fallback.
     */
    private int contrastColor = -536870913;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean audioServiceBound = false;
    /**
     * True from bindService until onStop. Together with audioServiceBound it stops onStart from
     * binding twice, and it tells onStop that unbindService is needed even before the connection
     * has arrived.
     */
    private boolean audioServiceBinding = false;
    /**
     * This flag and the two below are not changed in the shown code, so the ringtone, notification
     * and alarm menu entries are not added and their menu handlers return without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Adds the share entry to each track's context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu, shown as an always-visible icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: each tick shows the time view when this is true, hides it when false,
     * and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the activity's thread, so work posted here, such as dialog
     * changes after a loader finishes, runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects the activity to AudioService. On connect it refreshes the display, makes the
     * activity and the service share one playlist object, and starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's ServiceBinder, which hands back the service through its
            // serviceRef.
            Radio110020.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio110020.this.audioServiceBound = true;
            // This call only has an effect if the service already holds a playlist matching this
            // one; otherwise updateNowPlaying returns without changes.
            Radio110020.this.updateNowPlaying();
            // A service paused on this playlist starts the blinking time again, as after the user
            // comes back to the screen.
            if (Radio110020.this.audioService != null && Radio110020.this.isPlayingPlaylist()
                    && Radio110020.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio110020.this.blinker != null) {
                    Radio110020.this.blinker.start();
                }
            }
            // Runs only once a playlist exists. If the playlist is still loading,
            // PlaylistManagerReceiver does the same reconciliation when it arrives.
            if (Radio110020.this.playlist != null && Radio110020.this.audioService != null) {
                Playlist current = Radio110020.this.audioService.getPlaylist();
                // The service has a non-empty playlist. It is adopted only when matches reports it
                // equal to ours, so both sides share the current index and state. A playlist that
                // does not match is left with the service untouched.
                if (current != null && current.size() != 0) {
                    if (Radio110020.this.playlist.matches(current)) {
                        Radio110020.this.playlist = current;
                        Radio110020.this.audioService.playerType = 3;
                        Radio110020.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio110020.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this one without
                    // starting playback.
                    Radio110020.this.audioService.setPlaylist(Radio110020.this.playlist);
                    Radio110020.this.audioService.playerType = 3;
                    Radio110020.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent is played first. The return keeps
                // autoPlayOnStart from also starting track 0. Either starts only when the service
                // is stopped or paused on a different playlist, as in refreshAdapter.
                boolean matches = Radio110020.this.playlist.matches(Radio110020.this.audioService.getPlaylist());
                // For example, a stopped service gives true and a service paused on another
                // playlist gives true. A service paused on this playlist, or playing anything,
                // gives false, so a running stream is not interrupted.
                boolean canAutoPlay = Radio110020.this.audioService.isStopped() || Radio110020.this.audioService.isPaused() && !matches;
                if (Radio110020.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio110020.this.playTrack(Radio110020.this.autoPlayTrack);
                    }
                    Radio110020.this.autoPlayTrack = -1;
                    Radio110020.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio110020.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio110020.this.playTrack(0);
                    }
                    Radio110020.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Radio110020.this.audioServiceBound = false;
        }
    };
    /**
     * On connect, gives the cache service the file names it is to use and has it load this
     * activity's cache record file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio110020.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio110020.this.serviceBound = true;
            Radio110020.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio110020.this.cacheService.loadCache("Radio110020_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio110020.this.serviceBound = false;
            Radio110020.this.pendingLoad = null;
        }
    };
    // Toggles the elapsed time view to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio110020.this.currentTimeView != null) {
                // Because the flag flips on every tick, the time view alternates between visible
                // and invisible on successive ticks; BlinkTimer decides the spacing between ticks.
                Radio110020.this.currentTimeView.setVisibility(Radio110020.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio110020.this.timeBlinkVisible = !Radio110020.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Reads the playback position and, while the service is playing, re-posts itself one second
     * later, so the loop ends by itself when playback stops. A position of -1 means there is none
     * and shows 0:00. The re-post goes on the seek bar when one is cached, otherwise on the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio110020.this.audioService != null) {
                if (Radio110020.this.seekBar != null) {
                    int position = Radio110020.this.audioService.getPosition();
                    if (position != -1) {
                        Radio110020.this.seekBar.setProgress(position);
                        Radio110020.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio110020.this.seekBar.setProgress(position);
                        Radio110020.this.setTimeText("0:00");
                    }
                    if (Radio110020.this.audioService.isPlaying()) {
                        Radio110020.this.seekBar.postDelayed(Radio110020.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio110020.this.audioService.getPosition();
                if (position != -1) {
                    Radio110020.this.setTimeText(TimeFormat.format(position));
                } else {
                    Radio110020.this.setTimeText("0:00");
                }
                if (Radio110020.this.audioService.isPlaying()) {
                    Radio110020.this.currentTimeView.postDelayed(Radio110020.this.progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Builds share text for one track. The title comes first, followed in brackets by the
     * non-empty parts of artist, album and year joined by commas; the track uri is added when the
     * item is remote. Without a title only the uri is used, and a null item gives an empty
     * description. The result is then inserted into the listening_to string.
     */
    private String describeNowPlaying(AudioItem item){
        String result="";
        if(item!=null){
            String title = item.title;
            String uri;
            if(title!=null && title.length()>0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasYear = year!=null && year.length()>0;
                result = title;
                // Example: title "Song", artist "A", empty album and year "1999" give "Song (A,
                // 1999)"; with only album "B" set, the result is "Song (B)".
                if(hasArtist || hasAlbum || hasYear){
                    String details = "";
                    if(hasArtist){
                        details+=artist;
                        if(hasAlbum){
                            details+=", "+album;
                            if(hasYear){
                                details+=", "+year;
                            }
                        }
                        else{
                            if(hasYear){
                                details+=", "+year;
                            }
                        }
                    }
                    else{
                        if(hasAlbum){
                            details+=album;
                            if(hasYear){
                                details+=", "+year;
                            }
                        }
                        else{
                            if(hasYear){
                                details+=year;
                            }
                        }
                    }
                    result=result+" ("+details+")";
                }
                // Remote items add a space and their uri after the description, so "Song (A)"
                // becomes "Song (A) " followed by the uri.
                if (item.isRemote()) {
                    if(result.length()>0){
                        result+=" ";
                    }
                    result+=item.uri;
                }
            }
            else{
                // With no title, the uri alone stands in; with neither title nor uri, the result
                // stays empty.
                uri = item.uri;
                if(uri!=null && uri.length()>0){
                    result=item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks for external storage write access and then sets the sound. requestCode 1, 2 and 3
     * select ringtone, notification sound and alarm sound. setRingtoneFromTrack receives these as
     * types 1, 2 and 4, matching getRingtoneTypeName. The second argument is the track position
     * from the context menu. It is carried in pendingTrackIndex and passed on as
     * setRingtoneFromTrack's trackIndex.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the permission result callback both read
        // the request from these fields instead of from arguments.
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the permission the file cannot be written yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial. The dialog's OK button
            // then makes the real request using the stored code, so onRequestPermissionsResult can
            // map the answer back to the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio110020.this.pendingPermissionCode = -1;
                                Radio110020.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110020.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110020.this.pendingPermissionCode);
                                break;
                            default:
                                Radio110020.this.pendingPermissionCode = -1;
                                Radio110020.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110020.this.pendingPermissionCode = -1;
                        Radio110020.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code equals the sound type, 1 to 3, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the flow ends
            // here.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds; callers pass 86400000, which is one day, or 0. The answer
     * comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.LOAD", (Uri)null, this, Radio110020_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110020_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields from a live stream's server data and opens dialog 2. The work
     * is posted to handler, so it runs on the activity's thread after the loader callback returns.
     * metadataTask and pendingItem are cleared first, so a later cancel or state save no longer
     * sees the finished fetch.
     */
    private void showTrackInfo(AudioItem item, StreamInfo result) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110020.this.removeDialog(3);
                    String serverDescriptionString = "";
                    // Compares by reference with StreamInfo.empty(), which callers pass when
                    // there is no server data.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String serverName = result.getStreamTitle();
                        // Example: item title "Station" and stream title "Morning" give "Station",
                        // two line separators, then "Morning"; an empty stream title leaves just
                        // "Station".
                        Radio110020.this.trackInfoTitle = serverName.length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its own string resource.
                        serverDescriptionString = Radio110020.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Radio110020.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + Radio110020.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + Radio110020.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + Radio110020.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Radio110020.this.trackInfoTitle = item.title;
                    }

                    Radio110020.this.trackInfoShoutcast = serverDescriptionString;
                    // Server data carries no artist, album or year, so those fields are emptied
                    // and onPrepareDialog hides their sections.
                    Radio110020.this.trackInfoArtist = "";
                    Radio110020.this.trackInfoAlbum = "";
                    Radio110020.this.trackInfoYear = "";
                    Radio110020.this.trackInfoDescription = item.description;
                    Radio110020.this.trackInfoScrollY = 0;
                    Radio110020.this.showingTrackInfo = true;
                    Radio110020.this.showDialog(2);
                    Radio110020.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be the same object. It stores the mode's name under "PLAYLIST_MODE", the first place
     * getPlaylistMode looks. A null or empty message, as passed by the options menu, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, and stores its name
     * under "REPEAT_MODE". The repeat button in onClick reads the current mode back from the
     * playlist, so without a playlist every press starts again from OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers a dialog closed by cancelling, such as with the back key, so each way of
     * closing the dialog reaches the caller.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only while playing and only when the
     * service holds this screen's playlist, so playback of another station leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True for a non-null uri that differs from the stored bad one; while nothing is stored, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when canWriteSystemSettings is false. The rationale's OK button opens the system
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * into requestStoragePermission with the stored type and track.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio110020.this.pendingPermissionCode = -1;
                        Radio110020.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        Radio110020.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio110020.this.pendingPermissionCode = -1;
                        Radio110020.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio110020.this.pendingPermissionCode = -1;
                Radio110020.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Sets accentColor and contrastColor, then tints the play, pause and stop icons and the title
     * and time text with accentColor. A colour of -1 means none was supplied, so the toolbar
     * theme's primary colour is used; accentColor keeps its old value if the theme attribute does
     * not resolve. onCreate passes -1, and onToolbarSwatchReady passes its contrast colour.
     */
    private void applyToolbarTint(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = color;
        }

        this.contrastColor = this.accentColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and paints every visible pixel with the tint colour.
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView stop = this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names a
     * track and the track is not a live stream. For ringtones only, it also checks that the device
     * has telephony. Each failure ends with a long toast. On success, SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An out-of-range index, including -1, gives a null item and the error toast.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up once and caches it; onStop does not clear this cache, so the same view is
     * reused after a restart.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Starts a track by index. The playlist's current index is set first, so the adapter and the
     * service see the selection. The item is then read through the adapter, and the service
     * receives this playlist and a play intent carrying the index. Nothing is sent unless the
     * adapter returns an item and the service reference exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so that updateNowPlaying, which writes the title only while this is null,
            // looks the view up again and shows the new track's text.
            this.trackTitleView = null;
            // Not connected yet, so the service is bound with the same intent; onServiceConnected
            // then refreshes the display.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * statusText is kept even when the view is absent, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * by the expander, with this activity's folder, class name as id and stored shuffle mode, is
     * handed over first. The EXPAND request then passes the files, titles, descriptions and types
     * arrays and asks for the result to be saved to the JSON file. A PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING status stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio110020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110020/radio_playlist_481913_504518_110020";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist persistedPlaylist = expander.build();
        // The playlist travels through a static setter on the manager instead of through the
        // intent extras.
        Radio110020_PlaylistManager.setLoadedPlaylist(persistedPlaylist);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110020_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110020_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110020_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110020_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110020_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls to the
     * saved "listIndex" row, then tries any pending auto-play. The auto-play flags are cleared
     * only when both the playlist and the service exist, so if the service is not connected yet,
     * onServiceConnected takes them up.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110020));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            int listIndex;
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Same rule as in onServiceConnected: a stopped service, or one paused on another
                // playlist, starts the track; a service that is playing, or paused on this
                // playlist, keeps going.
                if (this.autoPlayTrack >= 0) {
                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayOnStart) {
                        return;
                    }

                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayOnStart = false;
            }
        }

    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position; it stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored name, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPlaybackPrefs();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (name != null) {
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first completely visible row, the player state and the current index to this
     * activity's private preferences, and refreshAdapter scrolls back to that row. When no row is
     * completely visible, -1 becomes row 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares playlists, not playback state, so a paused or stopped service still counts when its
     * playlist matches.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE, reported by devices
     * without a phone radio, counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu exists, expanding the refresh item's action view shows the progress. Otherwise
     * refreshSpinning asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Collapses the action view and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Refreshes the title, time and buttons, but only while the service holds this playlist. With
     * no track loaded, the time shows 0:00. The progress callback is removed before it is
     * re-posted, so repeated calls keep a single loop running instead of several.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    // Written only when the cached view is null, that is after playTrack or onStop
                    // cleared it; otherwise the title comes from NOW_PLAYING_TEXT_CHANGED
                    // broadcasts.
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Saves the current playlist to the JSON file through the manager service. As in
     * expandPlaylist, the playlist itself goes through the static setter. Completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.SAVE", (Uri)null, this, Radio110020_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110020_playlist.json");
        Radio110020_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 for a row that is no longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position;
     * onContextItemSelected reads both back. Group 6 opens track info, groups 1 to 3 set the sound
     * types, and group 4 shares.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A valid index that yields no item gets a generic header and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed and
     * a request is still pending, the flow moves on to the storage permission step; if writing is
     * still not allowed, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Prev and next go through the service when it holds this playlist. Otherwise they
     * only move the playlist's own cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent intent;
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                    // change with a toast.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    switch(this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Dispatches on the item's group id and uses the item id as the track position. Groups 1 to 3
     * set the ringtone, notification or alarm sound, and 4 shares. Group 11 downloads then plays,
     * 12 downloads, 13 cancels a download, and 14 and 15 play. Group 16 pauses, 17 stops, 18
     * resets progress, 19 deletes the cached file, and 6 fetches track info. Known groups return
     * true even when their guards stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent;
            AudioItem currentItem;
            switch(groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // When settings may be written, the flow goes straight to the storage
                        // step. Otherwise the settings screen comes first, and onActivityResult
                        // resumes with the same type and position.
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermission(1, id);
                        } else {
                            this.requestSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermission(2, id);
                        } else {
                            this.requestSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermission(3, id);
                        } else {
                            this.requestSettingsPermission(3, id);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            currentItem = this.playlist.getItem(id);
                            if (currentItem != null) {
                                // The chosen track's description is sent as plain text through an
                                // ACTION_SEND intent; an unknown item or a missing playlist shows
                                // an error toast instead.
                                String shareText = this.describeNowPlaying(currentItem);
                                if(shareText.length()==0){
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this,stationId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(id);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Two distinct request codes from IdGenerator keep these
                            // PendingIntents apart from older ones with the same action, since the
                            // platform reuses a PendingIntent whose intent and request code are
                            // equal.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = currentItem.title;
                            // The play intent carries what the service needs to play this track
                            // once the download ends: the track index, player type 3, the playlist
                            // id, the manager's prefix, the title, and a PendingIntent that
                            // reloads the JSON playlist.
                            Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110020_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio110020_PlaylistManager.createLoadIntent(this, "Radio110020_playlist.json");
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set to true and the play PendingIntent
                            // does the same through startService.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(id);
                        // Only tracks that are downloadable and not live can be cached; the others
                        // fall through and return true.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(currentItem.uri);
                                return true;
                            }
                            intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        currentItem = this.playlist.getItem(id);
                        if (currentItem != null) {
                            this.cacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(id);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so the menu on another row cannot pause the track
                    // that is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    return true;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Resets the stored progress of the chosen track to 0 when the cache
                        // service is bound. If the track is the current track of this playlist in
                        // the service, playback is stopped first. The list is redrawn only if
                        // something changed.
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(id);
                        if (currentItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(currentItem.uri);
                                return true;
                            }
                            intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", currentItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(id);
            if (currentItem != null) {
                currentItem.type.isLiveStream();
                // pendingItem is set before showDialog(3) because onPrepareDialog reads it for the
                // spinner to start the loader.
                this.pendingItem = currentItem;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores saved dialog and menu state, and reads the launch extras. It
     * then obtains a playlist in one of three ways: straight from the resource arrays, by a load
     * request to the manager service, or not at all while the manager is already busy, in which
     * case a later broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110020_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppUtils.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog texts and flags saved by onSaveInstanceState. A restored pendingItem
        // means a details fetch was running, and it counts like an open dialog when the load age
        // is chosen below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher auto-plays, while a launch from the
        // notification or a recreation after rotation does not.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is idle, an expandable playlist is loaded from the saved JSON and the
        // refresh item is enabled. The load accepts a file up to one day old, or uses age 0 while
        // track info is open or being fetched. A fixed playlist is built synchronously and shown
        // at once.
        if (!Radio110020_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110020_track_types, R.array.Radio110020_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110020/radio_playlist_481913_504518_110020";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio110020_track_files, R.array.Radio110020_track_titles, R.array.Radio110020_track_descriptions, R.array.Radio110020_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is busy and its running job will broadcast the result. On a fresh start
            // the expandable and refresh flags are worked out again, since no saved state supplies
            // them, and an expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110020_track_types, R.array.Radio110020_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if (Radio110020_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTint to take the colour from the toolbar theme.
        this.applyToolbarTint(-1);
    }

    /**
     * Creates dialog 2, the track info dialog whose content onPrepareDialog fills each time it is
     * shown, and dialog 3, an indeterminate spinner shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing the dialog clear showingTrackInfo, so the dialog
                        // does not come back after recreation.
                        Radio110020.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110020.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the loader and removes dialog 3, so the
                        // next showDialog(3) builds a fresh spinner and onPrepareDialog starts a
                        // new fetch.
                        if (Radio110020.this.metadataTask != null) {
                            Radio110020.this.metadataTask.cancel(true);
                            Radio110020.this.metadataTask = null;
                            Radio110020.this.pendingItem = null;
                            Radio110020.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and trims it. Share stays as an always-shown icon only when
     * shareMenuVisible is set. Refresh stays only when needsRefresh is set, and its animation
     * starts if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuVisible) {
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

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            // Clearing the field keeps startRefreshAnimation from expanding an item that is no
            // longer in the menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running details loader and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. The
     * shuffle items apply their mode but leave handled false, so the base class also receives
     * them. The repeat items need a playlist, share builds a plain text message, and stop sends
     * the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                String nowPlaying;
                // Share text comes first from the service's now-playing text, unless it equals
                // no_track, plus the uri of a remote current item. Next it comes from the
                // playlist's current item through describeNowPlaying, and as a last resort from
                // the app name.
                if(this.audioService!=null && this.audioService.hasTrack()){
                    nowPlaying = this.audioService.getNowPlayingText();
                    boolean hasTitle = (nowPlaying!=null && nowPlaying.length()>0) && !nowPlaying.equals(getString(R.string.no_track));
                    if(hasTitle){
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if ((serviceItem!=null && serviceItem.isRemote()) ) {
                        if (shareText.length()>0) {
                            shareText+=" ";
                        }
                        shareText+=serviceItem.uri;
                    }
                }
                else if(this.playlist!=null && this.playlist.getCurrentIndex()!=-1){
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying(currentItem);
                    shareText=nowPlaying;
                }
                if(shareText.length()==0){
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this,stationId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        // Handled items return true; the others return whatever the base class returns.
        return !handled ? (super.onOptionsItemSelected(item) ? true : false) : true;
    }

    /**
     * The list position is saved each time the activity leaves the foreground, so refreshAdapter
     * can scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields; for dialog 3 it starts the loader
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Artist, album, year, server status and description each have a heading, a divider
            // line and a text view. All three are shown for a non-empty value and set to GONE
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView;
                TextView titleView = view.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String titleString = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleView.setText(titleString);
                }

                View artistHeadingView = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistView = view.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumView = view.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearView = view.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = view.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionView = view.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a scroll applied right away would measure the old layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio110020.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the loader by source. Live streams use StreamInfoTask unless their uri
            // equals lastBadHtml. Assets are read from the APK, and everything else goes through
            // RemoteInfoTask. Every path closes the spinner and opens the track info.
            final AudioItem track = this.pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingItem = track;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfo result) {
                                Radio110020.this.showTrackInfo(track, result);
                            }

                            // A server that can never answer (-1, -3) is remembered, so it is not asked again.
                            @Override
                            public final void onError(String url, int code) {
                                if (code == StreamInfoTask.ERROR_BAD_RESPONSE || code == StreamInfoTask.ERROR_HTTP_STATUS) {
                                    Radio110020.this.lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // Kept so that the spinner's cancel and onDestroy can cancel the request.
                        this.metadataTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = track;

                    TrackInfoCallback onDownloadedListener= new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            Radio110020.this.removeDialog(3);
                            Radio110020.this.metadataTask = null;
                            Radio110020.this.pendingItem = null;
                            Radio110020.this.trackInfoTitle = track.title;
                            // A null result still opens the dialog, with artist, album and year blank.
                            Radio110020.this.trackInfoArtist = result != null ? result.artist : "";
                            Radio110020.this.trackInfoAlbum = result != null ? result.album : "";
                            Radio110020.this.trackInfoYear = result != null ? result.year : "";
                            Radio110020.this.trackInfoShoutcast = "";
                            Radio110020.this.trackInfoDescription = track.description;
                            Radio110020.this.trackInfoScrollY = 0;
                            Radio110020.this.showingTrackInfo = true;
                            Radio110020.this.showDialog(2);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(onDownloadedListener);
                        this.metadataTask = loader;

                        try {
                            String filePath = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio110020/radio_playlist_481913_504518_110020";
                            // Asset paths are relative to the playlist folder, or to the expander's
                            // folder while the playlist is not loaded yet. Folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri as
                            // it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still opens with the
                            // track's title and description and no server data.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio110020.this.showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask loader = new RemoteInfoTask(onDownloadedListener);
                        this.metadataTask = loader;
                        loader.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Nothing to load, so the spinner is removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio110020.this.removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the sound type. A grant
     * sets the sound for the stored track. A denial, or an empty result array as when the request
     * is interrupted, does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist it refreshes ads and reads the manager's stored status. EXPANDED
     * runs the expansion again, and SAVED reloads the JSON file if it is no older than one day
     * (86400000 ms); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio110020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, menu and title state that onCreate reads back under the same keys. The
     * scroll offset is read from the live scroll view and saved only while the info dialog is
     * showing; otherwise it is not saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key's spelling must stay identical to the one onCreate reads, or the stored bad uri
        // is lost on recreation.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View view;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent for player type 3, unless a binding already exists
     * or is under way. It registers the audio, ringtone and playlist receivers with
     * LocalBroadcastManager, so they receive only this app's local broadcasts. updateNowPlaying
     * then runs at once, using the audioService reference kept from the last binding if there is
     * one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds even if the connection has not arrived yet, unregisters each
     * receiver and stops both display loops. The cached title and seek bar views are dropped so
     * the next lookups fetch them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio110020_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.serviceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Both loops start again from onStart and the reconnect when still playing or paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            // The time view is made visible in case the blinker stopped during its hidden phase.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Receives a swatch and a contrast colour from the base activity. A swatch other than -1
     * becomes the controls' background, and the contrast colour re-tints the controls through
     * applyToolbarTint, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrast) {
        if (swatch != -1) {
            this.toolbarSwatchColor = swatch;
            LinearLayout left = this.findViewById(R.id.music_controls);
            if (left != null) {
                left.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyToolbarTint(contrast);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * In doInBackground, off the main thread, brings the cache record of each playlist track in
     * line with the files on disk and with the player. It returns Boolean true when any record was
     * changed, so onPostExecute redraws the list. Without a playlist and a cache service it
     * changes nothing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110020 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (this.host.playlist != null && this.host.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.host.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used, so that no row counts as the
                    // current track.
                    boolean samePlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            CacheItem cacheItem;
                            if (this.host.cacheService.contains(uri)) {
                                cacheItem = this.host.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file cannot be confirmed is
                                    // reset. The file counts as present only when cachingEnabled is
                                    // true, the cache service is bound, the file path is non-empty
                                    // and the file exists.
                                    boolean fileExists = cachingEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.host.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.host.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the downloaded flag
                                    // gets the flag when its file exists, and is reset to NONE
                                    // when it does not.
                                    boolean fileExists = cachingEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.host.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are started only when CacheSettings allows the
                                // queue, and never for live or non-downloadable sources.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED, clearing a
                                    // state left over from earlier playback.
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged and the loop moves on to the next track.
                            if (samePlaylist && currentTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        audioCacheService = this.host.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.host.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }

                                    audioCacheService = this.host.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setStatus(uri, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs: a confirmed
                    // downloaded record is skipped, and any other record that reaches the end of
                    // the check is counted as changed.
                    int count = this.host.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem = null;
                            if (this.host.cacheService.contains(uri)) {
                                cacheItem = this.host.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.host.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.host.cacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = cachingEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.host.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService cache = this.host.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only after a pass that finished without being cancelled and changed
            // something.
            if (!this.isCancelled() && changed.booleanValue() && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the manager service's results. A loaded or expanded playlist replaces the
     * activity's own, with repeat reset to OFF and the stored shuffle mode applied; it is then
     * reconciled with the service's playlist and shown. A failed load starts an expansion from the
     * resource arrays, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean playThis;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist current;
            if ("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist, or when its playlist matches the activity's previous one, and in that
                // case the service is handed the new playlist as well.
                if (Radio110020.this.audioService != null && (Radio110020.this.audioService.getPlaylist() == null || Radio110020.this.audioService.getPlaylist().matches(Radio110020.this.playlist))) {
                    playThis = true;
                } else {
                    playThis = false;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio110020.this.getPlaylistMode();
                loadedPlaylist = Radio110020_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio110020.this.playlist = loadedPlaylist;
                    Radio110020.this.playlist.repeatMode = repeatMode;
                    Radio110020.this.playlist.shuffleMode = shuffleMode;
                    syncWithService:
                    if (Radio110020.this.audioService != null && loadedPlaylist != null) {
                        // When the service holds a different object that still matches, its
                        // current track is looked up in the loaded playlist, first by item and
                        // then by uri, so the selection follows the track even if its position
                        // changed. Example: the service is on the item at index 4 of its copy; in
                        // the loaded list that item sits at index 2, so the loaded playlist's
                        // current index becomes 2.
                        current = Radio110020.this.audioService.getPlaylist();
                        if (current != null) {
                            Playlist.ensureLoaded();
                            if (!current.sameAs(Radio110020.this.playlist)) {
                                if (!current.matches(loadedPlaylist)) {
                                    // A service playlist that does not match is left alone; the
                                    // labelled break skips copying the player state and handing
                                    // the loaded playlist to the service.
                                    break syncWithService;
                                }

                                int index = current.getCurrentIndex();
                                // The service's stored index is trusted only when it points at the
                                // item the service reports as current; otherwise the search below
                                // runs.
                                if (index == -1 || !AudioItem.areSame(current.getItem(index), Radio110020.this.audioService.getCurrentItem())) {
                                    AudioItem item = Radio110020.this.audioService.getCurrentItem();
                                    if (item != null) {
                                        index = loadedPlaylist.indexOf(item);
                                        if (index == -1) {
                                            index = loadedPlaylist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }

                                // An item that is not found gives -1, which isValidIndex rejects,
                                // so the loaded playlist keeps its own index.
                                if (loadedPlaylist.isValidIndex(index)) {
                                    loadedPlaylist.setCurrentIndex(index);
                                }
                            }

                            // The player state is copied so that the list rows can show whether
                            // the track is playing or paused.
                            loadedPlaylist.playerState = Radio110020.this.audioService.getState();
                        }

                        Radio110020.this.audioService.setPlaylist(loadedPlaylist);
                        Radio110020.this.audioService.playerType = 3;
                    }

                    Radio110020.this.refreshAdapter();
                    // Saving right after a load writes the reconciled index and modes back to the
                    // JSON file.
                    Radio110020.this.savePlaylist();
                    if (playThis) {
                        Radio110020.this.audioService.setPlaylist(Radio110020.this.playlist);
                        Radio110020.this.audioService.playerType = 3;
                    }

                    Radio110020.this.updateNowPlaying();
                    if (Radio110020.this.audioService != null && Radio110020.this.isPlayingPlaylist() && Radio110020.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio110020.this.blinker != null) {
                            Radio110020.this.blinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion; its
                // PLAYLIST_EXPANDED broadcast arrives here later.
                Radio110020.this.expandPlaylist();
            } else if ("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same reconciliation as for a load, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // animation stops whether or not a playlist was delivered.
                if (Radio110020.this.audioService != null && (Radio110020.this.audioService.getPlaylist() == null || Radio110020.this.audioService.getPlaylist().matches(Radio110020.this.playlist))) {
                    playThis = true;
                } else {
                    playThis = false;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio110020.this.getPlaylistMode();
                loadedPlaylist = Radio110020_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio110020.this.playlist = loadedPlaylist;
                    Radio110020.this.playlist.repeatMode = repeatMode;
                    Radio110020.this.playlist.shuffleMode = shuffleMode;
                    syncWithService:
                    if (Radio110020.this.audioService != null && loadedPlaylist != null) {
                        current = Radio110020.this.audioService.getPlaylist();
                        if (current != null) {
                            Playlist.ensureLoaded();
                            if (!current.sameAs(Radio110020.this.playlist)) {
                                if (!current.matches(loadedPlaylist)) {
                                    break syncWithService;
                                }

                                int index = current.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(current.getItem(index), Radio110020.this.audioService.getCurrentItem())) {
                                    AudioItem item = Radio110020.this.audioService.getCurrentItem();
                                    if (item != null) {
                                        index = loadedPlaylist.indexOf(item);
                                        if (index == -1) {
                                            index = loadedPlaylist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }

                                if (loadedPlaylist.isValidIndex(index)) {
                                    loadedPlaylist.setCurrentIndex(index);
                                }
                            }

                            loadedPlaylist.playerState = Radio110020.this.audioService.getState();
                        }

                        Radio110020.this.audioService.setPlaylist(loadedPlaylist);
                        Radio110020.this.audioService.playerType = 3;
                    }

                    Radio110020.this.refreshAdapter();
                    if (playThis) {
                        Radio110020.this.audioService.setPlaylist(Radio110020.this.playlist);
                        Radio110020.this.audioService.playerType = 3;
                    }
                }

                Radio110020.this.stopRefreshAnimation();
            } else if ("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING needs handling here, since only expansion starts the refresh
                // animation.
                String statusString = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110020.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's local broadcasts to the controls, and ignores all of them unless the
     * service's playlist matches this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio110020.this.isPlayingPlaylist()) {
                int seek;
                if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                    intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf rejects anything else.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch(playerState) {
                        // Stopped resets the seek bar and the time to zero and shows the play
                        // button. It ends the blinking with the time visible, and blanks the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (Radio110020.this.seekBar == null) {
                                Radio110020.this.seekBar = Radio110020.this.findViewById(R.id.seekbar);
                            }

                            if (Radio110020.this.seekBar != null) {
                                Radio110020.this.seekBar.setProgress(0);
                            }

                            Radio110020.this.setTimeText("0:00");
                            Radio110020.this.updatePlayPauseButtons(false);
                            if (Radio110020.this.blinker != null && Radio110020.this.currentTimeView != null) {
                                Radio110020.this.blinker.stop();
                                Radio110020.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio110020.this.statusText != null && !Radio110020.this.statusText.equals(Radio110020.this.getString(R.string.no_track))) {
                                Radio110020.this.setTrackTitle("");
                            }
                            break;
                        // Paused starts the blinking time. Playing refreshes the display, which
                        // also restarts the once-a-second progress loop, and stops the blinking.
                        case Paused:
                            Radio110020.this.updatePlayPauseButtons(false);
                            if (Radio110020.this.blinker != null) {
                                Radio110020.this.blinker.start();
                            }
                            break;
                        case Playing:
                            Radio110020.this.updateNowPlaying();
                            Radio110020.this.updatePlayPauseButtons(true);
                            if (Radio110020.this.blinker != null && Radio110020.this.currentTimeView != null) {
                                Radio110020.this.blinker.stop();
                                Radio110020.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the upcoming track's title and the pause button before
                        // audio starts, and resets the position to 0:00.
                        case Preparing:
                            if (Radio110020.this.audioService != null) {
                                Radio110020.this.setTrackTitle(Radio110020.this.audioService.getNowPlayingText());
                            }

                            Radio110020.this.updatePlayPauseButtons(true);
                            if (Radio110020.this.blinker != null && Radio110020.this.currentTimeView != null) {
                                Radio110020.this.blinker.stop();
                                Radio110020.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio110020.this.seekBar != null) {
                                Radio110020.this.seekBar.setProgress(0);
                            }

                            Radio110020.this.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn on every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = Radio110020.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int progress;
                    // Position broadcasts set the seek bar when one is cached and update the time
                    // text in both cases.
                    if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio110020.this.seekBar != null) {
                            progress = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                            Radio110020.this.seekBar.setProgress(progress);
                            Radio110020.this.setTimeText(TimeFormat.format(progress));
                        } else {
                            seek = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                            Radio110020.this.setTimeText(TimeFormat.format(seek));
                        }
                    } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. Non-empty text that arrives while the service
                        // is stopped is blanked, unless the title already reads no_track, matching
                        // what the Stopped case shows.
                        if (!(title!=null && title.length()!=0)) {
                            title = Radio110020.this.getString(R.string.no_track);
                        } else if (Radio110020.this.audioService != null && Radio110020.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio110020.this.statusText != null && !Radio110020.this.statusText.equals(Radio110020.this.getString(R.string.no_track))) {
                            title = "";
                        }

                        Radio110020.this.setTrackTitle(title);
                    } else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                        // A service error message replaces the title.
                        String errorMessage = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio110020.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }
}
