/*
 * Runs a screen that lists the tracks of one radio playlist, controls an audio playback service,
 * and offers per-track actions such as sharing, setting a ringtone, downloading and showing track
 * info. onCreate either builds the playlist straight from resource arrays or asks a
 * playlist-manager service to load or expand it, and the result comes back through
 * PlaylistManagerReceiver. onStart binds the playback service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so each visible period has exactly one
 * binding and one set of receivers. The playlist, audioService and the pending-request and
 * autoplay flags are shared by the click handlers, the service connection callbacks and the
 * receivers. UI updates from the service are applied only while the service's playlist matches
 * this screen's playlist.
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

public class Radio110028 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Static helper shared by every instance of this activity; here it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Item id that onContextItemSelected hands straight to the superclass before it looks at any
     * menu group.
     */
    private static final int ITEM_GOTO_CURRENT = -1;
    /**
     * The CTX_MENU values are used as menu group ids, while the item id of each context menu entry
     * carries the playlist index, so onContextItemSelected switches on the group and reads the
     * index from the id.
     */
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_START_PLAYER = 14;
    private static final int CTX_MENU_PLAY = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_RESTART = 18;
    private static final int CTX_MENU_DELETE_DOWNLOADED = 19;
    private static final int CTX_MENU_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate namespace from the menu groups, even though some numbers repeat.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These codes are stored in pendingRequest and also used as the runtime-permission request
     * code, so onRequestPermissionsResult can map a code back to a ringtone, notification or alarm
     * sound; REQUEST_WRITE_SETTINGS is the activity-result code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SET_RNGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle; it is saved in instance state, and the Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the body text color; when -1 is passed and no toolbar theme
     * resolves, themeColor keeps this starting value.
     */
    private int themeColor = -536870913;
    private int themeTint = -536870913;

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both the adding of its context menu entry and the handling of that entry in
     * onContextItemSelected; with the flag false the entry is never added and its handler does
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Flipped on each blinkTimer tick to alternate the time label between visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * Resolved once in onCreate when still -1, then used to put the app name into share text when
     * no track text is available.
     */
    int appLabelId = -1;
    /**
     * Background color received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification; it is consumed once,
     * either in refreshAdapter or in onServiceConnected, and then cleared so a later rebinding
     * does not start playback again.
     */
    private boolean autoPlayPending;
    /**
     * pendingRequest and pendingIndex remember which sound to set and for which track across the
     * permission dialog or system settings round trip; -1 in either means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the info-fetch error paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Playlist index from the launch intent's AutoPlayTrack extra, or -1; when set it takes
     * precedence over autoPlayPending and starts that index instead of index 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Set by cacheConnection; download, delete and cancel actions use it when it is bound and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheController;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Displays track info popup
    int trackInfoScrollY;
    /**
     * Dialog contents written by fillTrackInfo and round-tripped through the instance state, so a
     * recreated activity can rebuild the info dialog with the same text and scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start a task, and a non-null
     * restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result is shown.
     */
    MetadataTask infoTask;
    /**
     * URI that isNewHtml compares against; when a live stream's URI equals it, onPrepareDialog
     * skips fetching and shows empty stream info. volatile makes a write from one thread visible
     * to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service (load, expand, save) rather than
     * being built directly from resource arrays; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; progressWhenReady records a
     * progress request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; OK and cancel clear it, and onPrepareDialog
     * fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and read again in onPrepareDialog and onSaveInstanceState,
     * the latter for the description scroll offset.
     */
    private View trackInfoView;

    /**
     * Stores the request first so the rationale dialog and the permission callback can find it.
     * When storage writing is already granted it dispatches at once, for example request 3 with
     * index 5 becomes setSound(5, TYPE_ALARM); otherwise it shows a rationale dialog or asks the
     * system directly, using the request number as the permission request code.
     */
    private void setSoundWithPermission(int pendingRequest, int pendingIndex)
    {
        this.pendingRequest = pendingRequest;
        this.pendingIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (pendingRequest)
            {
                case REQUEST_SET_RNGTONE:
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only on the granted path; on the other paths the dialog listeners or
            // onRequestPermissionsResult clear them.
            this.pendingRequest = -1;
            this.pendingIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending request, which is what lets
                                // onRequestPermissionsResult pick the sound type.
                                ActivityCompat.requestPermissions(Radio110028.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio110028.this.pendingRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button both drop the pending
                                // request, so nothing runs later for it.
                                Radio110028.this.pendingRequest = -1;
                                Radio110028.this.pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio110028.this.pendingRequest = -1;
                        Radio110028.this.pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // No rationale is due, so the system prompt is shown directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio110028.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver. onCreate passes 0
     * when track info was open or being fetched, and otherwise 86400000 ms, which is 24 hours, as
     * is onRestart.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.LOAD", null, this, Radio110028_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them must change together.
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110028_playlist.json"); // name of playlist file
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)", followed by " " and the URI when it is shareable. An empty
     * title falls back to the URI, then to "". A null item shares the listening_to text with an
     * empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (item.isRemote())
                    title += " " + item.uri;
            }
            else
            {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
            listeningText = title;
        }

        return getString(R.string.listening_to, listeningText);
    }

    // Show track info dialog.
    void showTrackInfo(AudioItem item, StreamInfo result) {

        // The task fields are cleared first so that cancelling the progress dialog or destroying
        // the activity no longer cancels a task that has already finished. The dialog work is
        // posted to the handler, so it runs on the main thread whatever thread delivers the
        // result.
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {

            final StreamInfo fResult = result;
            final AudioItem fItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(fItem, fResult);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info view
                    // only when this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(fItem.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, and then persists it under PLAYLIST_MODE, the key getShuffleMode reads
     * first. Menu items pass null, so no toast is shown for them, while the shuffle indicator
     * passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        AudioService service = audioService;
        Playlist servicePlaylist = null;
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode through the service's setter and on this playlist, and stores it under
     * REPEAT_MODE. The loaded and expanded broadcast handlers set each new playlist to OFF
     * regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Fill track info fields.
    private void fillTrackInfo(AudioItem item, StreamInfo result)
    {
        // StreamInfo.empty() is compared by identity and means no stream metadata. For
        // example, title "X" with stream title "Y" becomes "X", two line separators, then "Y". A
        // nonzero status is shown as online.
        if (result != null && result != StreamInfo.empty())
        {
            // System line separator; two of them leave a blank line between the item title and the
            // stream title.
            String br = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + br + br +
                    result.getStreamTitle() : item.title;
            // Any nonzero status is shown as online and only 0 as offline.
            String status = getString(result.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            // Builds five lines: status, current and unique listeners, peak listeners, max
            // listeners, and bitrate.
            trackInfoShoutcast = status + br +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are left empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // May be null; onPrepareDialog hides the description section when it is null or empty.
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause is shown only when playback is running and the service's playlist is this screen's,
     * otherwise play is shown, so a different playlist playing elsewhere shows play here. The
     * buttons are looked up lazily because onStop and other paths may leave the fields unset.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showingPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through the
     * manager's static setter, which therefore has to be called before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.SAVE", null, this, Radio110028_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110028_playlist.json"); // name of playlist file
        Radio110028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks only that the bound service plays a playlist that matches this one, not whether it is
     * actually playing; most UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves the stored file name to a path through the cache service and checks that the file
     * exists; it returns false when the cache service is not bound or the name is null or empty.
     */
    private boolean isCached(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI gives false, which makes
     * onPrepareDialog show empty stream info for such a live stream.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Before API level 23 (M) there is no per-app write-settings grant, so it returns true; from
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Stops the blinking and forces the time label visible, so it is not left invisible halfway
     * through a blink; it does nothing if either the timer or the label is missing.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view when the menu already exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the progress when it builds the menu.
     */
    private void updateRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is refreshed
     * only when trackTitleView is null, which playTrack and onStop arrange on purpose, and a
     * position of -1 shows as 0:00.
     */
    private void updateUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Update the UI if track transport is ready
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String str;
                if (position != -1)
                    str = TimeFormat.format(position);
                else
                    str = "0:00";
                setCurrentTime(str);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // progressUpdater reposts itself on either the seek bar or the time label, so
                    // both queues are cleared before one new post; otherwise two one-second chains
                    // could run at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null)
                        seekBar.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Aligns a newly loaded playlist with what the service is playing and then installs it in the
     * service. When the service plays a playlist that does not match, it returns without touching
     * the service. When the service's current index no longer points at its current item, the item
     * is looked up in the new list, first as an item and then by URI; for example, a current item
     * found at row 7 makes 7 the new current index.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null)
            {
                // Called before sameAs and matches compare the two playlists.
                Playlist.ensureLoaded();
                if (!asPlaylist.sameAs(playlist))
                {
                    if (!asPlaylist.matches(newPlaylist))
                        return;
                    int asCurrentIndex = asPlaylist.getCurrentIndex();
                    if (asCurrentIndex == -1 || !AudioItem.areSame(asPlaylist.getItem(asCurrentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            asCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (asCurrentIndex == -1)
                                asCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            asCurrentIndex = -1;
                    }
                    // An index that the new playlist rejects, such as -1 when the item is not
                    // found, leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(asCurrentIndex))
                        newPlaylist.setCurrentIndex(asCurrentIndex);
                }
                // The new playlist takes the service's playback state so the list rows show it
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the layout manager
     * returns -1), plus the player state and current index, in this activity's own preferences;
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, while the service is bound, with playback state; it returns a Boolean that is true when
     * any record changed. The activity field has to be assigned before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110028 activity;

        @Override
        protected final Object doInBackground(Object[] objArr)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // When caching is off, every entry marked downloaded is cleared below because
                // these checks fail.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no item here counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); position++)
                    {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A downloaded flag whose file is gone, or whose caching is off,
                                // is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCached(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(path, true);
                                    else
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto download is allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track mirrors the service: streaming, playing or paused.
                            // A stopped service hits continue, which leaves the status as it is
                            // and skips setting the result.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the downloaded flags are reconciled; playback
                    // statuses are not touched.
                    int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); position++)
                    {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(path, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCached(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(path, true);
                                    else
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            // A cancelled pass, for example one cancelled in onStop, does not refresh the list.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both the click and the context
     * menu listener, and afterwards only swaps in the playlist. It then scrolls to the saved
     * listIndex and runs any pending autoplay once.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110028));
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean comparison = playlist.matches(servicePlaylist);
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist; paused on this same playlist
                    // keeps its paused position. The flags are cleared even when nothing was
                    // started, so autoplay is tried at most once.
                    if (audioService.isStopped() || audioService.isPaused() && !comparison)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean comparison = playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !comparison)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service position and reposts itself one second
     * later while playback runs, on the seek bar when there is one and on the time label
     * otherwise, so the chain ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String str = TimeFormat.format(position);
                        setCurrentTime(str);
                    }
                    else
                    {
                        // The -1 position is passed to the bar unchanged while the label shows
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String str = TimeFormat.format(position);
                        setCurrentTime(str);
                    }
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the label lazily; when the layout has no such view the call does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Resets both the bar and the label, for example after a Stopped broadcast.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * -1 means the color should come from the toolbar theme's primary color. The tint is the
     * accent color of the same theme, with themeColor passed along to getAccentColor. The play,
     * pause and stop icons are tinted with SRC_IN, and the title and time texts take themeColor.
     */
    private void applyThemeColor(int themeAttrColor)
    {
        if (themeAttrColor == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                themeAttrColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.themeColor = themeAttrColor;
            }
        }
        else
            this.themeColor = themeAttrColor;

        this.themeTint = themeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusText is kept even when the view is missing, so the title survives into the saved
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reuses one Toast object, so repeated messages such as quick mode toggles replace the text
     * instead of queuing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty template playlist carrying the folder, modes and id, passes it through the
     * manager's static setter, and sends the resource ids of the four track arrays. The manager
     * reports back with PLAYLIST_EXPANDED, and because SAVE_AFTER_EXPANDING is true that handler
     * does not save. The refresh progress stays up until hideRefreshProgress.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110028_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110028/radio_playlist_481913_504518_110028";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id here and in onCreate's direct build, so both ways of
        // building give the same id.
        expander.id = getClass().getName();
        Radio110028_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110028_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110028_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110028_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110028_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110028_playlist.json"); // name of playlist file
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Needs mounted external storage, refuses live streams, and refuses ringtones on devices
     * without a phone; otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type. Every failure is reported with a long toast.
     */
    private void setSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String fileTypeName = getSoundName(type);
                        String message = getString(R.string.unable_to_set_live_stream, fileTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else // external storage not available
        {
            String fileTypeName = getSoundName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, fileTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; setSound passes only these
     * three.
     */
    private String getSoundName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * On connect it takes the service from the binder's reference, refreshes the UI, and restarts
     * the blink when this playlist is paused. A service with no playlist or an empty one is given
     * this one; a service already holding a matching playlist has its instance adopted here, so
     * index and state are shared. The pending autoplay then runs with the same rule as in
     * refreshAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference's get() can yield null, which the null checks below cover.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(service_playlist)) {
                        // From here on, this screen and the service work on the same Playlist
                        // object.
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which runs before onStart starts
                        // the binding.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(service_playlist);
                    }
                }
                // Evaluated after the possible adoption above, so it is true whenever the
                // service's playlist was adopted.
                boolean comparison = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !comparison)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !comparison)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cache file names are set right after connecting; the cache is loaded from the
            // Radio110028 file while audio_cache.dat is set as the current file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Radio110028_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Drops the controller along with the binding.
            cacheController = null;
        }
    };

    /**
     * Sets the current index, reads the row from the adapter, installs this playlist in the
     * service and sends the play action with TRACK_INDEX. trackTitleView is nulled so the next
     * updateUi rewrites the title. When there is no adapter row or no service, only the playlist
     * index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // A service started before the binding exists gets bound here; onServiceConnected will
            // call updateUi, so it is only called directly when already bound.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateUi();
            }
        }
    }

    /**
     * While playback is paused each tick toggles the time label, making it blink; the Paused
     * broadcast and onServiceConnected start it, and resetBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (labelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as a row with no valid position, is ignored.
        if (index < 0)
            return;

        playTrack(index);

        // event name and title for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the transport and mode controls. Prev and next send service actions only when the
     * service plays this playlist; otherwise they just move this playlist's cursor and refresh the
     * list, without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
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

    /**
     * Binds the playback service with the START action and registers the three receivers. The null
     * checks keep a receiver from being registered twice, because onStop unregisters them and sets
     * them back to null. broadcastManager is set in onCreate, which runs before this.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateUi();
    }

    /**
     * Every entry uses the action as its group and the track index as its item id, which is how
     * onContextItemSelected decodes it. Track info is offered only for an existing item, and the
     * ringtone entry also needs telephony.
     */
    private void updateContextMenu(ContextMenu menu, int index)
    {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(CTX_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(CTX_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CTX_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CTX_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CTX_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
            updateContextMenu(menu, index);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110028_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the saved state, reads the
     * launch extras, and then gets the playlist in one of three ways: wait for manager work
     * already running, load a saved expandable playlist, or build one directly from the resource
     * arrays. Theme colors are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110028_activity_title);

        boolean gettingTrackInfo = false;
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppUtils.getAppNameRes(this);

        if (savedInstanceState != null)
        {
            // Retrieve UI state here
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity, for example after rotation, or a launch from a notification does
        // not start playback again.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, possibly for an earlier instance, no second request
        // is sent; a fresh instance still computes whether the playlist is expandable, and a
        // restored one keeps its saved flags. A running expansion brings back the refresh
        // progress.
        if (Radio110028_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio110028_track_types, R.array.Radio110028_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio110028_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio110028_track_types, R.array.Radio110028_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with no manager round trip. The service is not yet bound here, so refreshAdapter
                // leaves autoplay to onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110028/radio_playlist_481913_504518_110028";
                expander = expander.fromResources(this, R.array.Radio110028_track_files, R.array.Radio110028_track_titles,
                        R.array.Radio110028_track_descriptions, R.array.Radio110028_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * A background of -1 is ignored. The body text color goes to applyThemeColor, where -1 again
     * means the color should come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null)
                mc.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, and unregisters every receiver. It then stops the blink and progress callbacks and
     * drops cached view references so they are looked up again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio110028_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The reconnect in onStart restarts the blink when paused and the progress when playing.
        resetBlink();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // A null trackTitleView makes the next updateUi write the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Collapses the refresh action view when the menu exists and cancels any deferred progress
     * request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still in flight is cancelled so it does not post a dialog to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * The scroll offset is read only while the info dialog is showing; otherwise the last value is
     * not written and onCreate restores 0 by default.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prefers the stored PLAYLIST_MODE; a stored name that is not a ShuffleMode constant makes
     * valueOf throw. Without a stored value it falls back to this playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sp = getPrefs();
        String modeName = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * getPreferences file used by savePosition and refreshAdapter.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The info dialog is created once and cached by the managed dialog mechanism, so its contents
     * are refreshed in onPrepareDialog on every showDialog. Cancelling the progress dialog cancels
     * the running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return (super.onCreateDialog(id));
        }
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty. For the progress
     * dialog this is where the fetch starts: live streams use StreamInfoTask unless their URI
     * equals lastBadHtml, assets use AssetInfoTask on an opened descriptor, and other items use
     * RemoteInfoTask. When no item is set, an error task is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Show title field
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));

                // Show/hide artist field
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                // Show/hide album field
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                // Show/hide year field
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // Show/hide SHOUTcast field
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                // Show/hide description field
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The stored scroll offset is applied in a posted runnable so it runs
                        // after the scroll view has laid out its content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (gettingTrackItem != null)
            {
                final AudioItem item = gettingTrackItem;

                if (item.type.isLiveStream())
                {
                    if (!isNewHtml(item.uri))
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        gettingTrackItem = item;
                        StreamInfoTask.Listener listener = new Radio110028StreamListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
                else
                {
                    gettingTrackItem = item;
                    TrackInfoCallback listener = new Radio110028TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String assetName = item.uri;
                            String asDeviceFolder;
                            String folder = playlist != null ? playlist.folder : "Radio110028/radio_playlist_481913_504518_110028";
                            // Asset paths are resolved relative to the playlist folder, or to the
                            // expander's folder while the playlist is not loaded yet. An empty or
                            // null folder means the asset root.
                            if (folder != null && !"".equals(folder))
                                asDeviceFolder = folder + "/" + assetName;
                            else
                                asDeviceFolder = assetName;
                            // If the asset cannot be opened, the catch clears the task fields and
                            // posts a task that shows the item's info without fetched data.
                            AssetFileDescriptor afd = getAssets().openFd(asDeviceFolder);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio110028ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Radio110028ErrorTask(this));
                }
            }
        }
    }

    /**
     * Keeps share on the action bar and shows refresh only when needRefreshAction is set; a
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare)
        {
            // Do not collapse button to overflow menu.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes from the service's now-playing text (unless it is the no_track string) plus
     * the URI of a remote current item, or else from this playlist's current item, and falls back
     * to the app name. Refresh saves the scroll position before expanding. The shuffle items leave
     * handled false, so they also reach the superclass after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.share)
        {
            String listeningText = "";
            // Synthesize 'Now Playing' text
            if (audioService != null && audioService.hasTrack())
            {
                String now_playing_text = audioService.getNowPlayingText();

                if (now_playing_text != null && now_playing_text.length() > 0) {
                    if (!now_playing_text.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, now_playing_text);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {

                    if (currentItem.isRemote()) {

                        if (listeningText.length() > 0)
                            listeningText += " ";

                        listeningText += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningText = getListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(share);
            handled = true;

        }
        else if (id == R.id.refresh)
        {
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Reads the track index from the item id and the action from the group. Sound actions check
     * write-settings access first and storage permission second. Pause, stop and restart act only
     * on the current track of the playlist the service is playing, except that restart also resets
     * saved progress for other tracks when the cache service is bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean trackEvent = false;
        int index = item.getItemId();
        if (index == ITEM_GOTO_CURRENT)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group)
        {
            case CTX_MENU_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_RNGTONE, index);
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RNGTONE, index);
                    }
                }
                break;
            case CTX_MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CTX_MENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case CTX_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent share = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String listeningText = getListeningText(selectedItem);
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
                break;
            case CTX_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Two separate IdGenerator values serve as request codes, so the play
                            // PendingIntent and the playlist-load PendingIntent are not treated as
                            // the same PendingIntent.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110028_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                            Intent loadIntent = Radio110028_PlaylistManager.createLoadIntent(this, "Radio110028_playlist.json");
                            // The play intent also carries a PendingIntent for loading the saved
                            // playlist, alongside this playlist's id and the manager prefix.
                            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (startPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false, true, startPendingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the same request travels as a
                                    // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                    // attached.
                                    Intent download = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);
                                    download.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                    download.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(download);
                                }
                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CTX_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CTX_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CTX_MENU_DELETE_DOWNLOADED:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CTX_MENU_START_PLAYER:
            case CTX_MENU_PLAY:
                playTrack(index);
                trackEvent = true;
                break;
            case CTX_MENU_PAUSE:
                boolean paused = false;
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index))
                        paused = true;

                    if (paused)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CTX_MENU_STOP:
                boolean stopped = false;
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index))
                        stopped = true;

                    if (stopped)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CTX_MENU_RESTART:
                boolean restarted = false;
                boolean updated = false;
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index))
                        restarted = true;
                    if (restarted)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback is stopped directly on the service object and the saved
                        // progress is set to 0, so the track starts from the beginning next time.
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CTX_MENU_TRACK_INFO:
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {

                        selectedItem.type.isLiveStream();

                        // Setting gettingTrackItem before showDialog is what makes onPrepareDialog
                        // start the fetch for this item.
                        gettingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * For expandable playlists it reads the manager's last status: EXPANDED starts another
     * expansion, and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio110028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and current track are saved on every pause, so refreshAdapter can
        // restore them.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this app with
     * startActivityForResult; onActivityResult re-checks access and carries on with
     * setSoundWithPermission, which checks storage permission next.
     */
    private void requestWriteSettings(int pendingRequest, int pendingIndex)
    {
        this.pendingRequest = pendingRequest;
        this.pendingIndex = pendingIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Radio110028.this.pendingRequest = -1;
                        Radio110028.this.pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio110028.this.pendingRequest = -1;
                Radio110028.this.pendingIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Access is checked again with canWriteSettings instead of relying on resultCode.
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    // Both values must still be set; a cancelled dialog has already reset them to
                    // -1.
                    if (pendingRequest != -1 && pendingIndex != -1)
                        setSoundWithPermission(pendingRequest, pendingIndex);
                }
                else
                {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps the request code back to the sound type. Empty grantResults, as on an interrupted
     * request, sets nothing. The pending request is cleared in every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RNGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * buttons, the blink, the time and the title, and then refresh the list so row indicators
     * follow. TRACK_CHANGED is received but matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state)
                {
                    // Preparing shows the pause button before playback begins and zeroes the time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String str = TimeFormat.format(progress);
                    setCurrentTime(str);
                }
                else
                {
                    int progress = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    String str = TimeFormat.format(progress);
                    setCurrentTime(str);
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now_playing_text = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, a title other than
                // no_track is replaced with an empty string.
                if (now_playing_text == null || now_playing_text.length() == 0)
                {
                    now_playing_text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        now_playing_text = "";
                    }
                }
                setTrackTitle(now_playing_text);
            }
            else if (!"com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.northdakotausa.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist, reset repeat to OFF, apply the stored shuffle
     * mode, sync with the service and refresh the list. NOT_LOADED falls back to expanding. Among
     * the error statuses only ERROR_EXPANDING does anything: it hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isSameTrack = false;
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as the same. It can be true only when audioService is non-null,
                // which is what the later service calls rely on.
                if (audioService != null)
                    isSameTrack = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio110028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is saved again after the sync so the file reflects the
                    // current index and state.
                    savePlaylist();
                    if (isSameTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand a new one.
                expandPlaylist();
            }
            else if ("com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameTrack = false;
                if (audioService != null)
                    isSameTrack = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio110028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();

                    // No save here, since the expand request already asked the manager to save
                    // after expanding.
                    if (isSameTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String strStatus = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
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
}
