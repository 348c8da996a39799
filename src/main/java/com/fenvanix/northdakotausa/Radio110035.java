/*
 * Runs a radio playlist screen whose Playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Radio110035_PlaylistManager and delivered through
 * PlaylistManagerReceiver. Playback commands go out as start-service intents to AudioService. The
 * bound service reference drives the time display, the play/pause buttons and the title. A track
 * info request sets pendingTrack and shows dialog 3, whose onPrepareDialog starts a stream, asset
 * or remote lookup; the result fills the trackInfo fields and shows dialog 2, which
 * onPrepareDialog renders. Dialog state, status text and the pending track survive recreation
 * through onSaveInstanceState and onCreate.
 */
package com.fenvanix.northdakotausa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen for one radio station. It lists the tracks, drives AudioService through start
 * intents and a binding, and follows Radio110035_PlaylistManager and the audio service through
 * local broadcasts. Most UI updates are skipped unless the service is playing this screen's
 * playlist, so playback started elsewhere leaves this screen alone.
 */
public class Radio110035 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Static, so all instances share it; in this class only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
     * so most methods check it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's ScrollView. It is reset to 0 for each new result, saved with
     * the state, and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. They are filled by fillTrackInfo or a lookup callback and saved
     * across recreation. A null or empty entry hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by onPrepareDialog
     * to start the lookup. It is saved as GettingTrackInfo, and cleared when a result arrives, the
     * progress dialog is cancelled or onDestroy runs.
     */
    AudioItem pendingTrack;
    /**
     * Lookup in flight (a StreamInfoTask, AssetInfoTask or RemoteInfoTask), kept so cancelling
     * dialog 3 or onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBad. When they are equal, the stream
     * lookup is skipped and empty stream info is shown. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Radio110035_PlaylistManager must load
     * or expand. It controls the refresh menu item, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshTrackList that has both a playlist and a service clears it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * True while dialog 2 should show its contents. The dialog's OK and cancel listeners clear it.
     * It is saved so a recreated screen knows the dialog was open, and onCreate uses it to pick a
     * zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppUtils.getAppName when share text has no track description.
     */
    int themeColor;
    /**
     * One Toast reused by showToast, so each message updates the same toast.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * serviceBound holds from onServiceConnected until a disconnect or onStop. bindRequested marks
     * a bind call already made, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Visibility the next blink tick applies to the time view; it is flipped after each tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Built in the constructor; used to post dialog 2 display and lookup failure handling.
     */
    private final Handler handler;
    private ServiceConnection playerConnection;
    private BlinkTimer blinkTimer;
    /**
     * Updates the time text and reposts itself once a second, only while the service is playing.
     */
    private Runnable progressRunnable;
    
    /**
     * Only sets up fields. Views, the broadcast manager and the theme colour wait for onCreate.
     * The connection, blink and progress callbacks are built once here and reused across every
     * bind and start.
     */
    public Radio110035() {
        // -1 means no colour has been chosen; onCreate replaces it with AppUtils.getAppNameRes.
        this.themeColor = -1;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        // On connection it takes the service, refreshes the UI, resumes the blink when paused,
        // then reconciles playlists so the service and the list work on the same Playlist.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service is read through the binder's serviceRef; the result is null-checked
                // before further use below.
                Radio110035.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio110035.this.serviceBound = true;
                Radio110035.this.refreshPlaybackUi();
                // Paused playback of this playlist makes the time display blink again after a
                // reconnect.
                if (Radio110035.this.audioService != null && Radio110035.this.isPlayingThisPlaylist() && Radio110035.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio110035.this.startTimeBlink();
                }
                if (Radio110035.this.playlist != null && Radio110035.this.audioService != null) {
                    final Playlist servicePlaylist = Radio110035.this.audioService.getPlaylist();
                    // A non-empty service playlist that matches this screen's is adopted as this
                    // screen's own instance and given to the adapter, so index changes made by the
                    // service show in the list. A non-matching one is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio110035.this.playlist.matches(servicePlaylist)) {
                            Radio110035.this.playlist = servicePlaylist;
                            Radio110035.this.audioService.playerType = 3;
                            Radio110035.this.audioService.setAutoPlay(false);
                            final TrackListAdapter trackListAdapter = (TrackListAdapter)Radio110035.this.recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service playlist receives this screen's playlist
                        // instead.
                        Radio110035.this.audioService.setPlaylist(Radio110035.this.playlist);
                        Radio110035.this.audioService.playerType = 3;
                        Radio110035.this.audioService.setAutoPlay(false);
                    }
                    // The flag is cleared so auto-play happens once per launch.
                    if (Radio110035.this.autoPlayPending) {
                        final boolean sameAs = Radio110035.this.playlist.matches(Radio110035.this.audioService.getPlaylist());
                        // Example: the service is paused on this same playlist, so sameAs is true
                        // and nothing restarts. If it is paused on another playlist, track 0 of
                        // this one starts.
                        if (Radio110035.this.audioService.isStopped() || (Radio110035.this.audioService.isPaused() && !sameAs)) {
                            Radio110035.this.playTrackAt(0);
                        }
                        Radio110035.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio110035.this.serviceBound = false;
            }
        };
        // Each tick toggles the time view between visible and invisible, so a paused time display
        // blinks; stopTimeBlink ends it with the view visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio110035.this.currentTimeView != null) {
                    // timeBlinkVisible starts false, so the first tick hides the view: the flag is
                    // applied first and flipped afterwards.
                    if (Radio110035.this.timeBlinkVisible) {
                        Radio110035.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio110035.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio110035.this.timeBlinkVisible = !Radio110035.this.timeBlinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio110035.this.audioService != null) {
                    final int position = Radio110035.this.audioService.getPosition();
                    // A position of -1 shows as 0:00; any other value goes through
                    // TimeFormat.format, e.g. the player's current position.
                    if (position != -1) {
                        Radio110035.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        Radio110035.this.setTimeText("0:00");
                    }
                    // Reposting only while playing lets a pause or stop end the one-second loop
                    // without removing the callback.
                    if (Radio110035.this.audioService.isPlaying()) {
                        Radio110035.this.currentTimeView.postDelayed(Radio110035.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Pause shows only when isPlaying is true and the service is playing this playlist; every other
     * case shows play. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        // Both buttons are looked up lazily and cached; a button missing from the layout is
        // skipped.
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
     * Builds share text for an item. With a title, the non-empty artist, album and year follow in
     * parentheses, separated by commas. Remote items then add their uri after a space. Without a
     * title the uri is used, or an empty string. Example: title Song, artist A, no album, year
     * 1999 gives Song (A, 1999).
     */
    private String describeTrack(final AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String nextText;
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = audioItem.title;
                // Parentheses are opened only when at least one of the three is present. nextText
                // and text take turns holding the growing string.
                if (hasArtist || hasAlbum || hasYear) {
                    nextText = text + " (";
                    if (hasArtist) {
                        text = nextText + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            nextText = text + ", " + year;
                        }
                        else {
                            nextText = text;
                        }
                    }
                    else if (hasAlbum) {
                        text = nextText + album;
                        if (hasYear) {
                            nextText = text + ", " + year;
                        }
                        else {
                            nextText = text;
                        }
                    }
                    else if (hasYear) {
                        nextText = nextText + year;
                    }
                    text = nextText + ")";
                }
                // For a remote item, text is non-empty here because it starts with the title, so
                // the uri always follows a space.
                if (audioItem.isRemote()) {
                    nextText = text;
                    if (text.length() > 0) {
                        nextText = text + " ";
                    }
                    result = nextText + audioItem.uri;
                }
                else {
                    result = text;
                }
            }
            else {
                // With no title, only a non-empty uri is used; otherwise result stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // Even an empty result is wrapped in the listening_to string.
        return this.getString(R.string.listening_to, result);
    }
    
    /**
     * True only when both sides exist and Playlist.matches accepts the service's playlist. This
     * gates most UI updates and the prev/next choice in onClick.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    private boolean isDifferentFromLastBad(final String url) {
        // A null url is never different, so onPrepareDialog shows empty stream info for it instead
        // of starting a lookup.
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Called by TrackStreamListener. The task and pending track are cleared at once, so a later
     * onSaveInstanceState no longer saves a fetch in progress. The dialog work is posted to the
     * handler, which belongs to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike dismissDialog, drops the dialog, so the next
                    // showDialog(3) builds a fresh progress dialog through onCreateDialog.
                    Radio110035.this.removeDialog(3);
                    Radio110035.this.fillTrackInfo(audioItem, streamInfo);
                    Radio110035.this.trackInfoScrollY = 0;
                    Radio110035.this.showingTrackInfo = true;
                    Radio110035.this.showDialog(2);
                }
            });
        }
    }
    
    // Fills the track info dialog fields, adding Shoutcast status lines when stream info is known.
    private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcast;
        // The comparison with StreamInfo.empty() is by reference: the empty value used when the
        // lookup is skipped counts as no data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty stream title goes two line breaks below the item title: the item title,
            // a blank line, then the stream title.
            this.trackInfoTitle = streamInfo.getStreamTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getStreamTitle() : audioItem.title;
            // Five lines joined by the platform line separator: online or offline (a status of 0
            // is offline), current and unique listeners, peak, maximum, and bitrate.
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
        // Stream info carries no artist, album or year, so these are always blank on this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Creates the adapter on first use, or else hands the current playlist to the existing
     * adapter. It then makes the single auto-play attempt when a service is known.
     */
    private void refreshTrackList() {
        // Before onCreate sets recyclerView there is nothing to fill.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110035));
        }
        else {
            final TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        // Auto-play runs only when the service is stopped, or paused on a different playlist, so a
        // paused track of this playlist is not restarted. The flag is cleared either way, so the
        // attempt happens once.
        if (this.playlist != null && this.audioService != null && this.autoPlayPending) {
            final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrackAt(0);
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * maxAgeMillis is the maximum age in milliseconds given to the playlist manager. onCreate
     * passes 0 or 86400000 (24 × 60 × 60 × 1000, one day). The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.LOAD", null, this, Radio110035_PlaylistManager.class);
        // Load, expand and save all name the same JSON file, so the playlist saved by one is the
        // file the others read.
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110035_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Builds a playlist shell with this screen's folder, modes and id, and publishes it as the
     * manager's current playlist. It then starts the manager's expand action with the four
     * resource arrays and SAVE_AFTER_EXPANDING set. PLAYLIST_EXPANDED or an ERROR broadcast later
     * hides the refresh progress started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110035_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio110035/radio_playlist_481913_504518_110035";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the playlist id, the same id onCreate gives a playlist built
        // from resources.
        playlistExpander.id = this.getClass().getName();
        Radio110035_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110035_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110035_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110035_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110035_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110035_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshIcon();
    }
    
    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object. It stores the mode name under PLAYLIST_MODE and toasts the message if there is
     * one. getPlaylistShuffleMode reads that saved name before anything else.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Same pattern as setShuffleMode, but the service takes the mode through its own setRepeatMode
     * and the key is REPEAT_MODE.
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
     * Resolution order is the saved PLAYLIST_MODE, then this screen's playlist mode, then the
     * service's, then SEQUENTIAL. Example: nothing saved, no playlist, and a bound service in
     * SHUFFLE returns SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Publishes this screen's playlist as the manager's current playlist, then starts the save
     * action on the shared JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.SAVE", null, this, Radio110035_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110035_playlist.json");
        Radio110035_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Starts the refresh progress on the menu item when the item exists. Before
     * onCreateOptionsMenu has run there is no item, so refreshAnimating records the request and
     * onCreateOptionsMenu repeats this call.
     */
    private void updateRefreshIcon() {
        boolean refreshAnimating;
        if (this.refreshMenuItem != null) {
            // Expanding the refresh action view is what shows the progress; hideRefreshIcon
            // collapses it again.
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
     * Collapses the refresh action view and drops any deferred request, so a menu built later
     * starts without progress.
     */
    private void hideRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Brings title, time and buttons in line with the service, but only for this screen's
     * playlist.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when no title view is cached, which is the case after
                // playTrackAt or onStop drop the cache.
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
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing the callback first keeps a single queued tick however often this
                    // method runs.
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
    
    /**
     * statusText is recorded even when the view cannot be found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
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
    
    /**
     * The view is forced visible because the blink may have left it hidden. Before the time view
     * is cached this does nothing.
     */
    private void stopTimeBlink() {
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
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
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
     * Moves the playlist's current index first. Only when the adapter has an item at that index
     * and a service is known does it give the playlist to the service and send a play intent with
     * TRACK_INDEX. Without a service the index still moves but nothing plays.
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
            // Dropping the cached title view lets refreshPlaybackUi set the title for the new
            // track.
            this.trackTitleView = null;
            // When the connection is gone but the service object is still held, the same play
            // intent is used to bind again, and onServiceConnected then refreshes the UI.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
    }
    
    /**
     * The group id names the action and the item id carries the track position;
     * onContextItemSelected reads both back. Only positions valid in the playlist get entries.
     * Group ids: 6 info, 4 share.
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
            // Share is added even when the item is null; onContextItemSelected then reports the
            // missing item.
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110035_activity_title);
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
        return Radio110035.sActivityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play gives this screen's playlist to the service and resumes at the playlist's
            // current index, or at 0 without a playlist; the player type is set on the service and
            // also sent as an extra.
            case R.id.play: {
                if (this.audioService != null) {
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
                // While the service plays this playlist, it steps tracks itself. Otherwise only
                // the local index moves and the list is redrawn; no playback starts.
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
                // Same split as prev; locally the index advances in MANUAL mode.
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
                // The toggle uses the resolved mode: SEQUENTIAL switches to SHUFFLE, and any other
                // mode switches to SEQUENTIAL.
                if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
                // is no playlist or no mode.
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
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 (info): the item becomes pendingTrack, and showing dialog 3 makes
        // onPrepareDialog start its lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Group 4 (share): sends describeTrack's text as plain text through ACTION_SEND. The
        // app-name text is used only when that text is empty.
        if (groupId == 4) {
            Intent shareIntent = null;
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    final String listeningTo = this.describeTrack(item);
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
            }
            // Both groups report the selection as handled even when only a toast was shown.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager has to exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110035_activity_title);
        // Inflating the controls stub first lets the findViewById calls below see the views that
        // radio_controls adds.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own id.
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
        final ImageButton stopButton = this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only the adapter's content
        // changes.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppNameRes(this);
        }
        boolean showingTrackInfo = false;
        // Restores dialog and lookup state. The local showingTrackInfo also becomes true when a
        // fetch was pending, so a screen recreated during a lookup loads the playlist with a max
        // age of 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = (this.pendingTrack != null || showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch not coming from a notification, so a
        // recreated screen does not start playback.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // When the manager is not already loading, an expandable playlist is loaded through the
        // manager and a plain one is built from the four resource arrays on the spot.
        if (!Radio110035_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110035_track_types, R.array.Radio110035_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillis;
                // A max age of 0 is used while track info is shown or pending, and one day
                // otherwise.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio110035/radio_playlist_481913_504518_110035";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Radio110035_track_files, R.array.Radio110035_track_titles, R.array.Radio110035_track_descriptions, R.array.Radio110035_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                // audioService is still null here because binding starts in onStart, so
                // refreshTrackList leaves autoPlayPending for onServiceConnected.
                this.refreshTrackList();
            }
        }
        else {
            // Expandability is computed only on a fresh start; after recreation the saved value
            // is kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110035_track_types, R.array.Radio110035_track_files);
            }
            // An expansion already running gets its refresh progress indicator back.
            if (Radio110035_PlaylistManager.isExpanding(this)) {
                this.updateRefreshIcon();
            }
        }
    }
    
    /**
     * Dialog 2 is the track info AlertDialog around a freshly inflated trackInfoView, and dialog 3
     * is an indeterminate progress dialog. Each is built once until removeDialog drops it; their
     * contents are set in onPrepareDialog.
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
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                Radio110035.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Radio110035.this.showingTrackInfo = false;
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
                        // Acts only while a lookup is running. It cancels the task with
                        // interruption, clears the pending track and removes dialog 3 so it is
                        // rebuilt next time.
                        if (Radio110035.this.trackInfoTask != null) {
                            Radio110035.this.trackInfoTask.cancel(true);
                            Radio110035.this.trackInfoTask = null;
                            Radio110035.this.pendingTrack = null;
                            Radio110035.this.removeDialog(3);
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
     * The refresh item exists only for an expandable playlist. A progress request made before the
     * menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        final MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            // Share is forced onto the toolbar with its own icon, whatever the menu resource says.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        if (this.playlistExpandable) {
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
    protected void onDestroy() {
        // Cancels a running lookup with interruption, then drops the pending track and the service
        // reference before the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                this.expandPlaylist();
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are passed on to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current uri for remote items. Without a service track, it describes the
                // playlist's current item. Empty text falls back to the app name. Example:
                // now-playing Song on a remote item gives the listening_to text for Song, a space,
                // then the uri.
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
                // The shuffle items are applied and still passed to the superclass, because
                // handled is false for them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into trackInfoView;
     * for dialog 3 it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless showingTrackInfo is set.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        final TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title;
                            // A null or empty title shows the track_has_no_title text instead.
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                title = this.trackInfoTitle;
                            }
                            else {
                                title = this.getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }
                        // Each optional section (artist, album, year, Shoutcast, description)
                        // shows its heading, rule and text only when its field is non-empty, and
                        // hides all three otherwise.
                        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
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
                                    // The scroll is posted so it runs after the new text is laid
                                    // out, when the saved offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Radio110035.this.trackInfoScrollY);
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
            // Three lookup routes exist. Live streams use StreamInfoTask unless the uri matches
            // lastBadHtml. Assets use AssetInfoTask on a descriptor opened from the app's assets.
            // Everything else uses RemoteInfoTask on the uri. Each task is kept in trackInfoTask
            // so cancelling or onDestroy can reach it.
            case 3: {
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        if (this.isDifferentFromLastBad(pendingTrack.uri)) {
                            this.pendingTrack = pendingTrack;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackStreamListener(this, pendingTrack));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingTrack.uri });
                            break;
                        }
                        // A uri that matches lastBadHtml, or a null uri, skips the network call.
                        // Empty stream info is shown with the item's own title and description.
                        this.showTrackInfo(pendingTrack, StreamInfo.empty());
                        break;
                    }
                    else {
                        this.pendingTrack = pendingTrack;
                        final TrackInfoCallback trackCallback = new TrackInfoLoadCallback(this, pendingTrack);
                        if (pendingTrack.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                final String url = pendingTrack.uri;
                                final String folder = (this.playlist != null) ? this.playlist.folder : "Radio110035/radio_playlist_481913_504518_110035";
                                String assetPath;
                                // The asset path is the playlist folder, "/" and the url, or the
                                // url alone when the folder is null or empty. Before the playlist
                                // is loaded, the expander's folder is used.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + url;
                                }
                                else {
                                    assetPath = url;
                                }
                                // openFd throws IOException for a missing asset or for one stored
                                // compressed, which cannot be opened as a descriptor.
                                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                // The lookup state is cleared at once, and
                                // TrackInfoDefaultsRunnable is posted with the item.
                                this.trackInfoTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoDefaultsRunnable(this, pendingTrack));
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
                    // With no pending track, the progress dialog is removed and the failure toast
                    // is shown. The removal is posted so it runs after showDialog returns.
                    if (this.handler == null) {
                        break;
                    }
                    this.handler.post(new TrackInfoFailureRunnable(this));
                    break;
                }
            }
        }
    }
    
    /**
     * On a return from the stopped state, an EXPANDED status runs the expansion again and a SAVED
     * status reloads with a one-day max age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            final PlaylistStatus status = Radio110035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is saved only when set, so onCreate reads null otherwise.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is written only while dialog 2 is shown; otherwise the key is
        // absent and onCreate falls back to 0.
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
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds once; bindRequested prevents a second bind while a connection is still pending. Each
     * receiver is registered only when not already registered, and onStop unregisters both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent names AudioService directly because no service reference is known
            // yet.
            final Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Audio broadcasts: state, now-playing text, position and error, all handled by
            // AudioServiceReceiver.
            final IntentFilter audioServiceFilter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioReceiver, audioServiceFilter);
        }
        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts use this screen's own action prefix.
            final IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistManagerFilter);
        }
        // Uses a service still held from before the last stop; on a first start audioService is
        // null and the UI waits for onServiceConnected.
        this.refreshPlaybackUi();
    }
    
    /**
     * Reverses onStart. The flags are reset after unbinding so the next onStart binds again. The
     * cached title view is dropped so it is looked up again, and the refresh progress is stopped.
     * The progress ticks and the blink stop too; the next binding resumes them when playing or
     * paused.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless a save is already running.
        if (this.playlistExpandable && !Radio110035_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        this.stopTimeBlink();
        this.trackTitleView = null;
        this.hideRefreshIcon();
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat OFF and the resolved shuffle mode. NOT_LOADED falls back to expansion, and an
     * expansion ERROR hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playIfSame = false;
            if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playIfSame is computed before this.playlist is replaced. It is true when the
                // service held no playlist or this screen's old one, and only then is the new
                // playlist handed to the service.
                if (Radio110035.this.audioService != null && (Radio110035.this.audioService.getPlaylist() == null || Radio110035.this.audioService.getPlaylist().matches(Radio110035.this.playlist))) {
                    playIfSame = true;
                }
                // Repeat is reset to OFF on every load, whatever setRepeatMode stored.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110035.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio110035_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio110035.this.playlist = currentPlaylist;
                    Radio110035.this.playlist.repeatMode = repeatMode;
                    Radio110035.this.playlist.shuffleMode = shuffleMode;
                    Radio110035.this.refreshTrackList();
                    // The adopted playlist is saved again right away with the modes just applied.
                    Radio110035.this.savePlaylist();
                    if (playIfSame) {
                        Radio110035.this.audioService.setPlaylist(Radio110035.this.playlist);
                        Radio110035.this.audioService.playerType = 3;
                    }
                    Radio110035.this.refreshPlaybackUi();
                    // Paused playback of this playlist resumes the blink after the reload.
                    if (Radio110035.this.audioService != null && Radio110035.this.isPlayingThisPlaylist() && Radio110035.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio110035.this.startTimeBlink();
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio110035.this.expandPlaylist();
            }
            else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like LOADED, but without a new save, UI refresh or blink. The refresh progress
                // is hidden even when no playlist came back.
                if (Radio110035.this.audioService != null && (Radio110035.this.audioService.getPlaylist() == null || Radio110035.this.audioService.getPlaylist().matches(Radio110035.this.playlist))) {
                    playIfSame = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110035.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio110035_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio110035.this.playlist = currentPlaylist;
                    Radio110035.this.playlist.repeatMode = repeatMode;
                    Radio110035.this.playlist.shuffleMode = shuffleMode;
                    Radio110035.this.refreshTrackList();
                    if (playIfSame) {
                        Radio110035.this.audioService.setPlaylist(Radio110035.this.playlist);
                        Radio110035.this.audioService.playerType = 3;
                    }
                }
                Radio110035.this.hideRefreshIcon();
            }
            else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING hides the progress. valueOf throws for a status name that
                // is not a PlaylistStatus constant.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    Radio110035.this.hideRefreshIcon();
                }
            }
        }
    }
    
    /**
     * Shows service broadcasts on screen, but ignores every one while the service plays another
     * playlist. Each state change also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio110035.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows pause and resets the time, so the button changes
                    // before the audio starts.
                    case Preparing: {
                        if (Radio110035.this.audioService != null) {
                            Radio110035.this.setTrackTitle(Radio110035.this.audioService.getNowPlayingText());
                        }
                        Radio110035.this.updatePlayPauseButtons(true);
                        Radio110035.this.stopTimeBlink();
                        Radio110035.this.setTimeText("0:00");
                        break;
                    }
                    // A stop clears the title unless it is null or the no_track placeholder.
                    case Stopped: {
                        Radio110035.this.setTimeText("0:00");
                        Radio110035.this.updatePlayPauseButtons(false);
                        Radio110035.this.stopTimeBlink();
                        if (Radio110035.this.statusText != null && !Radio110035.this.statusText.equals(Radio110035.this.getString(R.string.no_track))) {
                            Radio110035.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing restarts the progress loop through refreshPlaybackUi and stops
                        // any blink left from a pause.
                        Radio110035.this.refreshPlaybackUi();
                        Radio110035.this.updatePlayPauseButtons(true);
                        Radio110035.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and blinks the time.
                        Radio110035.this.updatePlayPauseButtons(false);
                        Radio110035.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio110035.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                Radio110035.this.setTimeText(TimeFormat.format(intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0)));
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                if ((nowPlayingText = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                    // Non-empty text arriving while stopped becomes empty when a real title was
                    // showing, so the title cleared by the stop stays cleared.
                    if (Radio110035.this.audioService != null && Radio110035.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio110035.this.statusText != null && !Radio110035.this.statusText.equals(Radio110035.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    // Missing or empty text shows the no_track placeholder.
                    nowPlayingText = Radio110035.this.getString(R.string.no_track);
                }
                Radio110035.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    Radio110035.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
