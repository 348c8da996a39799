/*
 * Shows one radio playlist as a scrolling track list with play, pause and stop controls, and
 * drives playback through a bound AudioService while keeping the list in step with it. The
 * playlist is either built at once from resource arrays or requested from
 * Radio110025_PlaylistManager. The manager's answer arrives as a local broadcast, and
 * PlaylistManagerReceiver turns it into a new playlist, a service sync and a list refresh.
 * AudioServiceReceiver reacts to playback broadcasts by switching the play and pause buttons, the
 * time text and the blinking clock. onStart binds the service and registers the receivers, and
 * onStop saves state, unbinds and unregisters them. Context menu choices open the track info
 * dialogs or run a permission chain that ends in SetRingtoneService.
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

public class Radio110025 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the string material.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is showing, onCreate restores it, and onPrepareDialog scrolls back to it once the
     * description is laid out; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track info dialog, filled by fillTrackInfo or
     * restored from the saved bundle. onPrepareDialog shows a section only when its string is
     * non-empty, so an empty field hides its heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * choose the fetch task; it is cleared when the result is shown, when the fetch is cancelled
     * and in onDestroy, and it is kept across recreation under the GettingTrackInfo key.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it with cancel(true).
     */
    MetadataTask trackInfoTask;
    /**
     * Uri that isDifferentFromLastBad compares against: a live stream whose uri equals it skips
     * the stream query and gets empty stream info at once. Being volatile, a write on any thread
     * is seen by later reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track resource arrays. It picks the manager path in
     * onCreate, allows the reload in onRestart and the save in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a launch without saved state that did not come from a notification. The first of
     * onServiceConnected or refreshTrackList that has both a playlist and a service may play track
     * 0 and clears it, so auto-play is tried once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null while the menu has not been built or has no
     * refresh item; updateRefreshIcon and hideRefreshIcon act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * replays updateRefreshIcon when it sees it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists, since
     * only those can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. showTrackInfo sets it, the dialog's OK
     * button and cancel clear it, and onPrepareDialog refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be swapped for the service's own instance when the
     * two match, or for the manager's playlist after a load or expand, which is why comparisons
     * with the service use matches.
     */
    private Playlist playlist;
    private AudioCacheController pendingDialog;
    /**
     * The player views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so
     * the next use finds them again, and refreshPlaybackUi treats a null trackTitleView as a cue
     * to reload the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeColor;
    /**
     * -1 means nothing is pending. The request code is 1, 2 or 3 for ringtone, notification or
     * alarm. pendingTrackIndex holds the track position from the context menu.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerMode sourceType;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the player icons and the title and time text, set by applyThemeColor; the starting
     * constant stays only when no colour is ever resolved.
     */
    private int textColor;
    private int textColorAlt;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing so it can be
     * saved and put back in onCreate. It is also compared with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * True between onServiceConnected and onStop or a disconnect; playTrackAt binds again while it
     * is false, and onStop unbinds when it is set.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a bind that has not yet connected.
     */
    private boolean bindRequested;
    /**
     * The five enabled flags decide which context menu items onCreateContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the blinking clock: the next blink tick shows the time text when true and hides it
     * when false, then flips the flag.
     */
    private boolean timeBlinkVisible;
    /**
     * Created with the activity, so it posts to the thread that built it; showTrackInfo and
     * onPrepareDialog use it to run dialog changes after the current call returns.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It takes priority over
     * autoPlayPending and, like it, is cleared on the first chance to play.
     */
    private int autoPlayTrack;
    /**
     * Receives the AudioService binder. onStart binds with the START action and playTrackAt with
     * its play intent, both through this connection, and onStop unbinds it.
     */
    private ServiceConnection playerConnection;
    /**
     * Receives the AudioCacheService binder and keeps cacheService, which the download, delete and
     * cache sync code use when it is set and replace with a started service intent when it is not.
     */
    private ServiceConnection cacheConnection;
    /**
     * Toggles the time text each time BlinkTimer fires, so a paused track shows a blinking clock.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and time text, reposting itself every 1000 ms only while the service
     * reports playing, so the ticks stop on their own after a pause or stop.
     */
    private Runnable progressRunnable;
    
    public Radio110025() {
        // -1 means no colour has been chosen; onCreate replaces it with AppUtils.getAppNameRes.
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // Replaced in onStart by the mode stored in PodcastPreferences.
        this.sourceType = PlayerMode.STREAM;
        this.toast = null;
        // Both text colours start at this constant and are replaced by applyThemeColor in onCreate
        // and again when the toolbar swatch is ready.
        this.textColor = -536870913;
        this.textColorAlt = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        // Sharing is on by default, while the ringtone, notification and alarm items stay off
        // unless these flags are changed.
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service is reached through ServiceBinder's serviceRef; the null checks below
                // cover a null result.
                Radio110025.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio110025.this.serviceBound = true;
                Radio110025.this.refreshPlaybackUi();
                // A service already paused on this playlist makes the clock blink at once, just as
                // a Paused broadcast would.
                if (Radio110025.this.audioService != null && Radio110025.this.isPlayingThisPlaylist() && Radio110025.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio110025.this.startTimeBlink();
                }
                // Only with both a playlist and a service does the screen reconcile with the
                // service and try auto-play.
                if (Radio110025.this.playlist != null && Radio110025.this.audioService != null) {
                    final Playlist servicePlaylist = Radio110025.this.audioService.getPlaylist();
                    // A non-empty service playlist that matches this one replaces the screen's
                    // copy and the adapter's data, so the current index and state shown are the
                    // service's. A non-empty playlist that does not match is left playing
                    // untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio110025.this.playlist.matches(servicePlaylist)) {
                            Radio110025.this.playlist = servicePlaylist;
                            Radio110025.this.audioService.playerType = 3;
                            Radio110025.this.audioService.setAutoPlay(false);
                            final TrackListAdapter trackListAdapter = (TrackListAdapter)Radio110025.this.recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so it is given this
                        // screen's playlist without auto-play.
                        Radio110025.this.audioService.setPlaylist(Radio110025.this.playlist);
                        Radio110025.this.audioService.playerType = 3;
                        Radio110025.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over the default of track 0.
                    // Both flags are cleared so auto-play happens once per launch.
                    // As in refreshTrackList, auto-play runs only when the service is stopped, or
                    // paused on a different playlist.
                    final boolean canAutoPlay = Radio110025.this.audioService.isStopped() || (Radio110025.this.audioService.isPaused() && !Radio110025.this.playlist.matches(Radio110025.this.audioService.getPlaylist()));
                    if (Radio110025.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio110025.this.playTrackAt(Radio110025.this.autoPlayTrack);
                        }
                        Radio110025.this.autoPlayTrack = -1;
                        Radio110025.this.autoPlayPending = false;
                    }
                    else if (Radio110025.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio110025.this.playTrackAt(0);
                        }
                        Radio110025.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Radio110025.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio110025.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio110025.this.cacheBound = true;
                // The current file is set before loadCache reads this screen's cache file, and the
                // order of the two calls is kept as shown.
                Radio110025.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio110025.this.cacheService.loadCache("Radio110025_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Dropping pendingDialog with the connection leaves nothing tied to the lost cache
                // service.
                Radio110025.this.cacheBound = false;
                Radio110025.this.pendingDialog = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio110025.this.currentTimeView != null) {
                    // The view is shown when the flag is true and hidden when false, then the flag
                    // flips, so successive ticks alternate.
                    if (Radio110025.this.timeBlinkVisible) {
                        Radio110025.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio110025.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio110025.this.timeBlinkVisible = !Radio110025.this.timeBlinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio110025.this.audioService != null) {
                    if (Radio110025.this.seekBar != null) {
                        // getPosition returns -1 when there is no position, and the time text then
                        // falls back to 0:00.
                        final int position = Radio110025.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110025.this.seekBar.setProgress(position);
                            Radio110025.this.setTimeText(TimeFormat.format(position));
                        }
                        else {
                            Radio110025.this.seekBar.setProgress(position);
                            Radio110025.this.setTimeText("0:00");
                        }
                        // Reposting only while playing ends the chain once playback stops or
                        // pauses; refreshPlaybackUi starts it again.
                        if (Radio110025.this.audioService.isPlaying()) {
                            Radio110025.this.seekBar.postDelayed(Radio110025.this.progressRunnable, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar only the time text is updated, and the repost goes to
                        // currentTimeView instead.
                        final int position = Radio110025.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110025.this.setTimeText(TimeFormat.format(position));
                        }
                        else {
                            Radio110025.this.setTimeText("0:00");
                        }
                        if (Radio110025.this.audioService.isPlaying()) {
                            Radio110025.this.currentTimeView.postDelayed(Radio110025.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Saves where the list is scrolled and what the player was doing into this activity's own
     * preferences. It records the first fully visible row, or 0 when no row is fully visible, and,
     * with a playlist, the player state name and current index. refreshTrackList reads listIndex
     * back to restore the scroll; onPause and the refresh menu item call this.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Pause shows only when playing is true and the service is playing this playlist; every other case
     * shows play. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        // The button is found lazily here as well as in onCreate, so a call that comes before the
        // cached field is set still reaches the view.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Builds the listening_to text for sharing a track. A title is followed by the artist, album
     * and year that are present, in brackets and separated by commas, and a remote item then adds
     * a space and its uri. With no title the uri alone is used, or an empty string. Example: title
     * Song, artist A, no album, year 1999 gives label Song (A, then Song (A, 1999, then Song (A,
     * 1999).
     */
    private String describeTrack(final AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String label;
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String title = audioItem.title;
                // The bracket is opened only when at least one of artist, album or year is
                // present; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        title = label + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            label = title + ", " + year;
                        }
                        else {
                            label = title;
                        }
                    }
                    else if (hasAlbum) {
                        title = label + album;
                        if (hasYear) {
                            label = title + ", " + year;
                        }
                        else {
                            label = title;
                        }
                    }
                    else if (hasYear) {
                        label = label + year;
                    }
                    title = label + ")";
                }
                // Remote items also carry their uri so the shared text points at the stream, as in
                // Song (A) followed by a space and the uri.
                if (audioItem.isRemote()) {
                    label = title;
                    if (title.length() > 0) {
                        label = title + " ";
                    }
                    trackLabel = label + audioItem.uri;
                }
                else {
                    trackLabel = title;
                }
            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        // The label is always wrapped in the listening_to format string, even when it is empty.
        return this.getString(R.string.listening_to, trackLabel);
    }
    
    /**
     * True only when the service is bound, this screen has a playlist and the service's playlist
     * matches it. Broadcast handling, button state and the prev and next controls are all gated on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * currentIndex is the track position and soundType is 1 ringtone, 2 notification or 4
     * alarm, the only values getSoundTypeLabel accepts. Each refusal shows a toast; only the last
     * branch starts SetRingtoneService.
     */
    private void setAsSound(final int currentIndex, final int soundType) {
        // mounted is the value Environment uses when external storage is available, which
        // SetRingtoneService needs to save the file.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.isValidIndex(currentIndex) ? this.playlist.getItem(currentIndex) : null;
                if (audioItem != null) {
                    // A live stream has no file to save, so it is refused with a message that
                    // names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which answers with a RINGTONE_SET or ERROR broadcast
                        // that SetRingtoneReceiver listens for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private boolean isDifferentFromLastBad(final String url) {
        // A null url counts as not different, so a live stream without a uri never starts a stream
        // query.
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Ends a track info fetch: the task and pending track are cleared at once, then the dialog
     * swap is posted to the handler. The posted step removes progress dialog 3, fills the fields,
     * resets the scroll and shows dialog 2, after the current call has returned.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110025.this.removeDialog(3);
                    Radio110025.this.fillTrackInfo(audioItem, streamInfo);
                    Radio110025.this.trackInfoScrollY = 0;
                    Radio110025.this.showingTrackInfo = true;
                    Radio110025.this.showDialog(2);
                    Radio110025.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }
    
    // Fills the track info dialog fields, adding Shoutcast status lines when stream info is known.
    private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as no
        // stream info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty stream title goes below the track title after a blank line, for example
            // Station, a blank line, then Now Song.
            this.trackInfoTitle = streamInfo.getStreamTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getStreamTitle() : audioItem.title;
            // Five lines are built in order: online or offline from status, current and unique
            // listeners, peak listeners, max listeners and bitrate. A status of 0 means offline.
            shoutcast = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Points the list at the current playlist, creating the adapter once and then only swapping
     * its playlist. It then scrolls back to the row savePlaybackState stored, defaulting to 0, and
     * tries the pending auto-play. Together with onServiceConnected, whichever first has both a
     * playlist and a service clears the auto-play flags.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110025));
        }
        else {
            final TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play only starts on a stopped service, or one paused on another playlist,
                // so a track already playing or paused here is not restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * maxAgeMillis is the maximum age given to the playlist manager. onCreate passes 0 or
     * 86400000 (24 × 60 × 60 × 1000, one day). The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts refreshPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.action.LOAD", null, this, Radio110025_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110025_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. An empty
     * expander playlist with this screen's folder, shuffle mode, repeat OFF and the class name as
     * id is published as the manager's current playlist before the EXPAND intent goes out. The
     * manager is asked to save after expanding, and the result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110025_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio110025/radio_playlist_481913_504518_110025";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio110025_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110025_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110025_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110025_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110025_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110025_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress now, or marks it pending until the options menu exists.
        this.updateRefreshIcon();
    }
    
    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
     * the same object, then stores the mode name under PLAYLIST_MODE. getPlaylistShuffleMode reads
     * that value first, so it outlives the activity. A null or empty message changes the mode
     * without a toast, as the options menu calls do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Sets the repeat mode on the service and on this screen's playlist and stores its name under
     * REPEAT_MODE. The toast appears only for a non-empty message, so the options menu calls with
     * null change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * A preferences file opened by name, unlike getPreferences(MODE_PRIVATE), which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeLabel(final int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Picks the shuffle mode in this order: the name stored by setShuffleMode, this screen's
     * playlist, the service, then SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * The current playlist is handed to the manager before the SAVE intent is sent, so the intent
     * carries only the file name.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.action.SAVE", null, this, Radio110025_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110025_playlist.json");
        Radio110025_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * When the refresh item exists its action view is expanded and nothing stays pending;
     * otherwise the flag tells onCreateOptionsMenu to call this again once the item is there.
     */
    private void updateRefreshIcon() {
        boolean refreshAnimating;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Remember to start the progress once the menu item exists.
            refreshAnimating = true;
        }
        this.refreshAnimating = refreshAnimating;
    }
    
    /**
     * Collapses the refresh item's action view and drops any pending request, so a menu built
     * later does not restart the progress.
     */
    private void hideRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }
    
    private boolean hasPhoneRadio() {
        // phone is the name of the telephony system service. A missing manager counts as having a
        // radio, and only PHONE_TYPE_NONE means none.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Brings the player area in line with the service, but only while the service plays this
     * playlist; otherwise nothing changes. With a track loaded it refreshes the title if needed,
     * the time text and the progress ticks; without one the time shows 0:00. The play and pause
     * buttons are updated either way.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // A null title view signals that the title must be reloaded from the service;
                // playTrackAt and onStop null it, and setTrackTitle caches the view again.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                // Callbacks are removed from both views before one delayed post, so only one
                // progress chain runs however often this is called.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressRunnable);
                    }
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // The text is stored before the view lookup so it is kept for saving even when the view is
        // not yet inflated.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void stopTimeBlink() {
        // Stopping leaves the time visible, so a blink cut off while the text was hidden does not
        // leave it blank.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    /**
     * A textColor of -1 asks for the primary colour of the toolbar theme, and any other value is
     * used as is. If the theme attribute does not resolve, the -1 case keeps the previous colour.
     * The alternate colour starts as the text colour and takes the theme's accent when the theme
     * resolves. The play, pause and stop icons are tinted and the title and time text coloured
     * with textColor.
     */
    private void applyThemeColor(final int textColor) {
        if (textColor == -1) {
            final int resolveAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttrId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveAttrId));
            }
        }
        else {
            this.textColor = textColor;
        }
        this.textColorAlt = this.textColor;
        final int resolveAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveAttrId != 0) {
            this.textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveAttrId), this.textColor);
        }
        final ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        final TextView textView2 = this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        final ImageView imageView3 = this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; leaving the
     * dialog with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Second step of setting a sound: it makes sure external storage can be written. The code and
     * track index are stored first because the system answer arrives later in
     * onRequestPermissionsResult. Without permission it explains first when the system says so, or
     * asks at once, using the stored code as request code. With permission it sets the sound now:
     * code 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM, and any other code does
     * nothing before the pending values are cleared.
     */
    private void requestRingtonePermission(final int pendingRequestCode, final int trackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Radio110025.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio110025.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                // Declining clears the pending request, so a later write-settings
                                // result cannot resume it.
                                Radio110025.this.pendingRequestCode = -1;
                                Radio110025.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio110025.this.pendingRequestCode = -1;
                        Radio110025.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * First step when the app may not change system settings: after the user confirms, it opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then resumes with requestRingtonePermission using the stored code and track index; declining
     * or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int trackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        Radio110025.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio110025.this.pendingRequestCode = -1;
                        Radio110025.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio110025.this.pendingRequestCode = -1;
                Radio110025.this.pendingTrackIndex = -1;
            }
        });
    }
    
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant the right at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private void showToast(final String text) {
        // Null or empty text shows nothing, and the shared Toast is created with empty text on
        // first use.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Starts playback of one track. The playlist's current index is set first so the list marks
     * the track even when playback cannot start. Playback needs an adapter item at that index and
     * a service; the service gets this playlist and a play intent with the index. If the
     * connection is not live, binding with the same intent lets onServiceConnected refresh the
     * player area; otherwise it is refreshed now.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        if ((trackListAdapter != null ? trackListAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the title view makes refreshPlaybackUi reload the now-playing text for the
            // new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    // Makes the service use the given playlist, keeping the current track where the service already plays it.
    private static void syncServicePlaylist(final Radio110025 radio, final Playlist playlist) {
        // When the service's playlist is not sameAs radio.playlist, which both callers have just
        // set to playlist, but matches it, the current track is carried over: the service's index
        // is kept if it still points at the playing item, otherwise the item is searched for in
        // the new playlist, by item and then by uri. Example: the service plays X at index 4 and
        // the new playlist holds X at 6, so index 6 is set. A service playlist that does not match
        // returns without changing the service.
        if (radio.audioService != null && playlist != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.sameAs(radio.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), radio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the playlist whenever the service
                // holds a playlist, even when it is sameAs.
                playlist.playerState = radio.audioService.getState();
            }
            // Reached when the service holds no playlist, holds one that is sameAs the new one, or
            // a matching one; each time the service is given the new playlist.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }
    
    /**
     * True only with a bound cache service and a non-empty name whose full path, resolved by the
     * cache service, exists as a file.
     */
    static boolean cachedFileExists(final Radio110025 radio, final String path) {
        return radio.cacheService != null && path != null && path.length() > 0 && new File(radio.cacheService.getFilePath(path)).exists();
    }
    
    /**
     * Negative positions, such as a row that is no longer in the list, are ignored; any other tap
     * plays that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each item's id is the track position and its group id is the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. Track info is offered only for a non-null item, and the ringtone item also needs a
     * phone radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareItemEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110025_activity_title);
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
    
    /**
     * Reachability of the parent screen is decided by the shared static helper, not by this
     * instance.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio110025.sActivityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The right is checked with canWriteSettings instead of
     * resultCode; if granted and a request is pending, the storage permission step runs next,
     * otherwise the pending request is dropped. The superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play starts the playlist's
     * current index, or 0 without a playlist. Pause and stop send the service's own actions.
     * Previous and next go to the service while it plays this playlist; otherwise they only move
     * the playlist's cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    // The service is given this screen's playlist before the play intent, so
                    // playing starts here even if the service held another playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by the mode
                // getPlaylistShuffleMode reports, with a toast naming the new state.
                if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap turns on ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The item id is the track position and the group id the action. An id of -1 goes to the
     * superclass. Group 6 shows track info; groups 1 to 3 set a sound; 4 shares; 11 to 19 cover
     * downloading, cancelling, playing, pausing, stopping, resetting progress and deleting a
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // Storing the track before showDialog(3) matters: onPrepareDialog reads
                    // pendingTrack to choose and start the fetch.
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // With write-settings rights the chain skips to the storage permission step.
                    // Example: group 2 without rights opens the settings screen,
                    // onActivityResult(50) calls requestRingtonePermission(2, index), and that
                    // ends in setAsSound(index, TYPE_NOTIFICATION).
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareItemEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String listeningTo = this.describeTrack(item);
                            // The fallback only applies if describeTrack returned an empty string;
                            // it then names the app through AppUtils.getAppName with themeColor.
                            final String shareText = (listeningTo.length() == 0) ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : listeningTo;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download and play applies only to downloadable items that are not live
                    // streams; the play request is wrapped in a PendingIntent that the cache
                    // service fires after the download.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate IdGenerator request codes keep the play PendingIntent and
                        // the playlist load PendingIntent apart, since PendingIntents with equal
                        // intents and the same request code are reused.
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110025_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for loading the playlist
                        // from Radio110025_playlist.json, plus the playlist id and the manager's
                        // action prefix.
                        final Intent loadIntent = Radio110025_PlaylistManager.createLoadIntent(this, "Radio110025_playlist.json");
                        playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
                        if (service != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, service);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", service);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows an error toast, and the selection still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download without autoplay: a bound cache service downloads at once,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the case falls through to
                // the final return.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only on the track this screen's playlist marks as current
                // while the service plays that playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Resetting progress on the playing track stops playback first and then zeroes its
                // stored progress; any other track only has its progress zeroed, and only with a
                // bound cache service. The list is redrawn when progress was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deleting goes to a bound cache service directly, or else as a started
                        // DELETE intent with the item uri.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", item.uri);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Cases that break still report the item as handled; only an id of -1 and unknown groups
        // reach the superclass.
        return true;
    }
    
    /**
     * Builds the screen and starts getting its playlist. The radio controls are inflated into the
     * music_controls stub, the buttons and the list wired, and saved dialog and title state read
     * back. Launch extras set the auto-play values. Unless the manager is already loading, an
     * expandable playlist is requested from the manager and any other playlist is built here from
     * the resource arrays and shown at once. Volume keys, ads, the display rotation and theme
     * colours are set last.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110025_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppNameRes(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A pending track info fetch counts like a showing dialog; either one makes the
            // playlist load below ask for a maximum age of 0 instead of a day.
            showingTrackInfo = (this.pendingTrack != null || showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored title is applied now, before the service connects and sends its own text.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is tried only on a first launch that was not opened from a notification.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // While the manager is already loading no second load is started; a launch without saved
        // state still works out the flags, and refresh progress is shown if the manager is
        // expanding.
        if (!Radio110025_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110025_track_types, R.array.Radio110025_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built here from the four resource arrays
                // with this screen's folder, stored shuffle mode, repeat OFF and the class name as
                // id, then shown.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio110025/radio_playlist_481913_504518_110025";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Radio110025_track_files, R.array.Radio110025_track_titles, R.array.Radio110025_track_descriptions, R.array.Radio110025_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110025_track_types, R.array.Radio110025_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio110025_PlaylistManager.isExpanding(this)) {
                this.updateRefreshIcon();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // window is the window manager service; its default display gives the rotation stored when
        // the screen was built.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        this.applyThemeColor(-1);
    }
    
    /**
     * Dialog 2 is the track info dialog whose view is kept in trackInfoView for onPrepareDialog to
     * fill; both the OK button and cancel clear showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                Radio110025.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Radio110025.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so showTrackInfo has nothing left to replace.
                        if (Radio110025.this.trackInfoTask != null) {
                            Radio110025.this.trackInfoTask.cancel(true);
                            Radio110025.this.trackInfoTask = null;
                            Radio110025.this.pendingTrack = null;
                            Radio110025.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only for expandable playlists, and progress requested before the menu
     * existed is started now. All other setup is left to the superclass overload, called with the
     * inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.updateRefreshIcon();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * A running fetch is cancelled and the pending track and service reference dropped before the
     * superclass finishes destroying the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu. The shuffle items change the mode but report false, so the
     * superclass sees them as well; repeat items report false when there is no playlist. Refresh
     * saves the scroll position before expanding the playlist again. Anything not handled here
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean onOptionsItemSelected = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item always shows the no current track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                onOptionsItemSelected = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                onOptionsItemSelected = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                onOptionsItemSelected = false;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Sharing prefers the service's now-playing text, skipped when it is the no_track
                // label, followed by the uri of a remote current item. Without a loaded track in
                // the service it describes the playlist's current item, and with nothing at all it
                // names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = (listeningTo.length() == 0) ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : listeningTo;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                onOptionsItemSelected = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                onOptionsItemSelected = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                onOptionsItemSelected = false;
                break;
            }
        }
        if (!onOptionsItemSelected) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and player state even if the activity is later
        // ended without onStop.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * Fills dialog 2 from the stored trackInfo strings each time it is shown, and starts the right
     * fetch when progress dialog 3 appears. Dialog 2 is filled only while showingTrackInfo is set
     * and its view exists. For dialog 3 the pending track picks the task: a live stream queries
     * its stream info, an asset is read from the app's assets, and anything else is fetched by
     * uri.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title;
                            // A missing or empty title shows the track_has_no_title text instead.
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                title = this.trackInfoTitle;
                            }
                            else {
                                title = this.getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, Shoutcast and description each have a heading, a
                        // divider and a text view, shown together with the text when the string is
                        // non-empty and hidden together otherwise.
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(this.trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(this.trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(this.trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(this.trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(this.trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new description
                                    // text is laid out; the saved offset is restored only when a
                                    // description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Radio110025.this.trackInfoScrollY);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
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
                        return;
                    }
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml, or has no uri, skips the
                        // query and shows the dialog with empty stream info straight away.
                        if (this.isDifferentFromLastBad(pendingTrack.uri)) {
                            this.pendingTrack = pendingTrack;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio110025StreamListener(this, pendingTrack));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingTrack.uri });
                            break;
                        }
                        this.showTrackInfo(pendingTrack, StreamInfo.empty());
                        break;
                    }
                    else {
                        this.pendingTrack = pendingTrack;
                        final TrackInfoCallback trackCallback = new Radio110025TrackInfoCallback(this, pendingTrack);
                        // An asset item's info is read from an opened asset file descriptor; other
                        // non-stream items are fetched through RemoteInfoTask by uri.
                        if (pendingTrack.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                final String url = pendingTrack.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : "Radio110025/radio_playlist_481913_504518_110025";
                                String filePath;
                                // The asset path is the playlist folder, "/" and the url, or the
                                // url alone when the folder is null or empty. Before the playlist
                                // is loaded, the expander's folder is used.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + url;
                                }
                                else {
                                    filePath = url;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filePath) });
                            }
                            catch (IOException ex) {
                                // If the asset cannot be opened the task and pending track are
                                // cleared and Radio110025ShowTrackInfoTask is posted with the
                                // track, so the progress dialog is not left hanging on a failed
                                // fetch.
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio110025ShowTrackInfoTask(this, pendingTrack));
                                }
                            }
                            break;
                        }
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { pendingTrack.uri });
                        break;
                    }
                }
                else {
                    // With no pending track, the progress dialog is removed and the failure is
                    // reported. The removal is posted so it runs after showDialog returns.
                    if (this.handler == null) {
                        break;
                    }
                    this.handler.post(new Radio110025ErrorTask(this));
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission and map to the ringtone,
     * notification and alarm types, using the track index stored before the request. An empty
     * result array or a denial sets nothing. Other codes go to the superclass, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Only expandable playlists are refreshed when the user comes back: an expanded status
     * triggers another expansion, a saved status reloads with a one-day maximum age, and any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio110025_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set during a configuration change and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keeps the dialog, title and refresh state under the keys onCreate reads, so the two must
     * stay in step. The dialog's scroll offset is read from the live view only while the dialog is
     * showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the playback service unless bound or already binding, then registers the audio,
     * ringtone and playlist receivers. Each receiver is created only when its field is null, which
     * onStop restores, so a start after a stop never registers twice. The final refresh covers a
     * service whose connection is already live.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding with the START action and this screen's player type creates the service if
            // needed; onServiceConnected then reconciles playlists and auto-play.
            final Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved when the user leaves, unless the manager is already saving it.
        if (this.playlistExpandable && !Radio110025_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // are cleared so onStart binds afresh.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        // The next start restarts both: refreshPlaybackUi posts the progress ticks while playing,
        // and the rebind starts the blinking clock again while paused.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        this.stopTimeBlink();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        // Nulling the cached views makes the next start look them up again, and the null title
        // view makes refreshPlaybackUi reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIcon();
    }
    
    /**
     * A toolbarColor of -1 means no swatch. swatchTextColor goes to applyThemeColor, where -1
     * derives the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchTextColor) {
        // Only a real swatch colour paints the music controls background; -1 leaves it as it is,
        // while the text colour is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(swatchTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback, off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and audio service the task reads;
         * doInBackground uses it without a null check.
         */
        Radio110025 owner;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.owner.audioService != null) {
                    // When the service plays another playlist, sameAs is false, which alone marks
                    // every playing or streaming entry STOPPED and skips the current-item step
                    // below.
                    final boolean sameAs = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    final AudioItem audioItem = sameAs ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the loop
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean matches = item.matches(audioItem);
                            if (this.owner.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded keeps the flag only while
                                    // caching is on and its file still exists; otherwise the flag
                                    // is cleared.
                                    if (!(keepCached && Radio110025.cachedFileExists(this.owner, cacheItem.fileName))) {
                                        this.owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && Radio110025.cachedFileExists(this.owner, cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The entry for the service's current item gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; in any other service state it
                            // is left unchanged.
                            if (sameAs && matches) {
                                CacheItem.CacheState state2;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        state2 = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state2 = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state2 = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(url, state2);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are reconciled with the files.
                    final int count2 = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < count2 && !this.isCancelled(); j++) {
                        final AudioItem item2 = this.owner.playlist.getItem(j);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (this.owner.cacheService.contains(url2)) {
                                final CacheItem cacheItem2 = this.owner.cacheService.getCacheItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (keepCached && Radio110025.cachedFileExists(this.owner, cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloaded(url2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && Radio110025.cachedFileExists(this.owner, cacheItem2.fileName)) {
                                        this.owner.cacheService.setDownloaded(url2, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService cacheService = this.owner.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * The list is redrawn only for a finished run that changed something and a screen that
         * still has its list.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * PLAYLIST_LOADED adopts the manager's playlist with repeat OFF and the stored shuffle
         * mode, syncs it with the service, shows it, saves it and refreshes the player.
         * PLAYLIST_NOT_LOADED asks for an expansion instead. PLAYLIST_EXPANDED adopts the playlist
         * the same way without the save and hides refresh progress. ERROR hides refresh progress
         * only for ERROR_EXPANDING, and PLAYLIST_SAVED changes nothing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean sameAsCurrent = false;
            if ("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsCurrent is computed before this.playlist is replaced. It is true when the service held
                // no playlist or this screen's old one, and only then is the new playlist handed
                // to the service.
                if (Radio110025.this.audioService != null && (Radio110025.this.audioService.getPlaylist() == null || Radio110025.this.audioService.getPlaylist().matches(Radio110025.this.playlist))) {
                    sameAsCurrent = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110025.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio110025_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio110025.this.playlist = currentPlaylist;
                    Radio110025.this.playlist.repeatMode = repeatMode;
                    Radio110025.this.playlist.shuffleMode = shuffleMode;
                    Radio110025.syncServicePlaylist(Radio110025.this, Radio110025.this.playlist);
                    Radio110025.this.refreshTrackList();
                    Radio110025.this.savePlaylistState();
                    if (sameAsCurrent) {
                        Radio110025.this.audioService.setPlaylist(Radio110025.this.playlist);
                        Radio110025.this.audioService.playerType = 3;
                    }
                    Radio110025.this.refreshPlaybackUi();
                    // A service paused on the newly loaded playlist starts the blinking clock, as
                    // onServiceConnected does.
                    if (Radio110025.this.audioService != null && Radio110025.this.isPlayingThisPlaylist() && Radio110025.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio110025.this.startTimeBlink();
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio110025.this.refreshPlaylist();
            }
            else if ("com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio110025.this.audioService != null && (Radio110025.this.audioService.getPlaylist() == null || Radio110025.this.audioService.getPlaylist().matches(Radio110025.this.playlist))) {
                    sameAsCurrent = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110025.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio110025_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio110025.this.playlist = currentPlaylist;
                    Radio110025.this.playlist.repeatMode = repeatMode;
                    Radio110025.this.playlist.shuffleMode = shuffleMode;
                    Radio110025.syncServicePlaylist(Radio110025.this, Radio110025.this.playlist);
                    Radio110025.this.refreshTrackList();
                    if (sameAsCurrent) {
                        Radio110025.this.audioService.setPlaylist(Radio110025.this.playlist);
                        Radio110025.this.audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden after an expansion even when the manager had no
                // playlist to give.
                Radio110025.this.hideRefreshIcon();
            }
            else if (!"com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.northdakotausa.Radio110025.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio110025.this.hideRefreshIcon();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service plays this screen's playlist. STATE_CHANGED
         * updates the buttons, time and blink for Preparing, Stopped, Playing and Paused, then
         * redraws the list. POSITION_CHANGED moves the seek bar and time text,
         * NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its message as the title, and
         * TRACK_CHANGED changes nothing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio110025.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Radio110025.this.audioService != null) {
                            Radio110025.this.setTrackTitle(Radio110025.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before the first position arrives.
                        Radio110025.this.updatePlayPauseButtons(true);
                        Radio110025.this.stopTimeBlink();
                        if (Radio110025.this.seekBar != null) {
                            Radio110025.this.seekBar.setProgress(0);
                        }
                        Radio110025.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio110025.this.seekBar == null) {
                            Radio110025.this.seekBar = Radio110025.this.findViewById(R.id.seekbar);
                        }
                        if (Radio110025.this.seekBar != null) {
                            Radio110025.this.seekBar.setProgress(0);
                        }
                        Radio110025.this.setTimeText("0:00");
                        Radio110025.this.updatePlayPauseButtons(false);
                        Radio110025.this.stopTimeBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // label.
                        if (Radio110025.this.statusText != null && !Radio110025.this.statusText.equals(Radio110025.this.getString(R.string.no_track))) {
                            Radio110025.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi restarts the progress ticks for the newly playing
                        // track.
                        Radio110025.this.refreshPlaybackUi();
                        Radio110025.this.updatePlayPauseButtons(true);
                        Radio110025.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Radio110025.this.updatePlayPauseButtons(false);
                        Radio110025.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio110025.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio110025.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    Radio110025.this.seekBar.setProgress(seekPosition);
                    Radio110025.this.setTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    Radio110025.this.setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                // An empty or missing text becomes the no_track label; a non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track.
                if ((nowPlayingText = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                    if (Radio110025.this.audioService != null && Radio110025.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio110025.this.statusText != null && !Radio110025.this.statusText.equals(Radio110025.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio110025.this.getString(R.string.no_track);
                }
                Radio110025.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio110025.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
