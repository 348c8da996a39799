package com.fenvanix.northdakotausa;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls, and refreshAdapter passes it three times to TrackListAdapter, as the owning
 * context, the row click listener and the context menu listener, so row taps arrive in onItemClick
 * and long presses in onCreateContextMenu.
 */
public class Radio110026 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Set by onToolbarSwatchReady only when the swatch is not white, and then used as the
     * background of the music controls strip.
     */
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getAppNameRes; the share actions later
     * pass it to AppUtils.getAppName for the fallback share text.
     */
    private int themeIndex = -1;
    /**
     * Obtained in onCreate and used only for local broadcasts, so the three receivers below are
     * registered with it in onStart and unregistered with it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no ringtone request is pending; it is paired with pendingTrackIndex below.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position waiting for a ringtone, notification or alarm assignment; every path that
     * gives up or finishes the request resets it to -1 together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null, which keeps a second onStart from
     * registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under StatusText and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop, so a sync running in the background cannot redraw the list
     * after the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected clears only serviceBound, so this reference outlives a disconnect.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the context menu actions call it directly when present and otherwise
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    // Related to track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from
     * the live view while the dialog shows, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog to fill dialog 2,
     * and saved and restored under matching keys so a recreated activity can show the same dialog
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is cleared when the
     * result is shown, when the progress dialog is cancelled or when the asset cannot be opened,
     * and it is saved as a parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Declared volatile so a write made on any thread is seen by reads on the UI thread; isNewHtml
     * skips the stream-info fetch for a uri equal to this value, and it is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is produced by the manager service rather than built in place; it
     * decides whether onCreate loads, onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service consumes it
     * and sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration-change instance is retained and set back to false in onPause.
     */
    private boolean retainingForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item; showRefreshSpinner then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is available; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists and
     * saved under NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo builds the dialog text until the dialog's OK button or
     * cancel clears it; onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist; when the service already holds a matching playlist, the field is
     * replaced by the service's object so both share one current index and player state.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheHandle;

    /**
     * The view fields below are looked up lazily with findViewById; onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView, so that updatePlaybackUi writes the
     * title again on its next run.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Replaced by applyToolbarColor and used to tint the play, pause and stop icons and the title
     * and time text.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is set before bindService is called, so onStart does not bind twice and
     * onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu: onCreateContextMenu adds an entry only when its
     * switch is true and onContextItemSelected acts only when it is true, so with these values
     * only the share entry of the four is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action with an icon; when
     * false the share item is removed.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped by the blinker on each tick, so the elapsed time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeTextVisible = false;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the activity, which for an
     * activity is the main thread, so runnables posted here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService; once connected it refreshes the playback UI, reconciles this
     * screen's playlist with the service's and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in serviceRef, so get() may yield null; the checks that
            // follow allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this playlist starts the blinking time display at once,
            // since no Paused broadcast arrives for a state that already exists.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                blinker.start();
            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives this screen's playlist
                // without starting playback.
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching playlist, the screen adopts the
                    // service's object and gives it to the adapter, so the highlighted row follows
                    // the service's current index.
                    if (playlist.matches(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // Auto-play is allowed only when the service is stopped, or is paused on a
                // different playlist; a track of another screen that is still playing is never
                // interrupted. For example, a launch with AutoPlayTrack 4 and a stopped service
                // calls playTrack(4), while a playing service leaves it untouched.
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!samePlaylist));
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    // Both requests are consumed even when playback was not allowed, so a later
                    // reconnect or adapter refresh does not start the track unexpectedly.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it points the cache service at this screen's
     * files, and on disconnect it clears the bound flag and the cache handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // Set the current cache file ...
            audioCacheService.setCurrentFile("audio_cache.dat");

            // load the cache resource itself ...
            audioCacheService.loadCache("Radio110026_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheHandle = null;
        }
    };

    private boolean audioCacheBound;

    /**
     * Track to start once both the playlist and the service are ready; read from the AutoPlayTrack
     * extra in onCreate, and -1 means no request.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text for one track: the title with any artist, album and year in
     * parentheses, then the uri for remote items, all passed through the listening_to string.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); with only an album
     * B it gives Song (B). A track without a title falls back to its uri, and a null item yields
     * the template with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_year = (year != null) && (year.length() > 0);

                if ((has_artist) || (has_album) || (has_year)) {
                    text = item.title + " (";
                    if (has_artist) {
                        text += artist;
                        if (has_album) {
                            text += ", " + album;
                        }
                        if (has_year) {
                            text += ", " + year;
                        }
                    } else if (has_album) {
                        text += album;
                        if (has_year) {
                            text += ", " + year;
                        }
                    } else if (has_year) {
                        text += year;
                    }
                    text += ")";
                } else
                    text = item.title;
                // The remote uri is appended only in the branch that has a title; the branch
                // without a title already uses the uri alone.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * trackIndex carries the list index of the track; the context menu passes
     * selected_item_index. requestCode 1, 2 or 3 selects ringtone, notification or alarm. Both are
     * stored first so onRequestPermissionsResult can finish the job after the storage permission
     * prompt.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        // The request is stored before the permission check because a denied check returns at once
        // and finishes later in onRequestPermissionsResult or the rationale dialog's listener,
        // which read these two fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, OK requests the permission with
            // pendingRequestCode as the request code, so onRequestPermissionsResult can map 1, 2
            // or 3 back to a sound type; cancel, the negative button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio110026.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        },
                        dialog -> {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        });
            } else {

                // Without a rationale the system prompt is shown directly;
                // onRequestPermissionsResult resets the pending fields after it handles the
                // answer.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        } else {
            // With the permission already held, the request code maps to a RingtoneManager type
            // and the copy starts now; an unrecognised code does nothing, and the pending fields
            // are reset either way.
            switch (requestCode) {
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;

            }

            // Reset these back to their original "no pending request" values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than MaxExpiredMilliSecs; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 0 when track info is
     * pending or showing and 86400000, which is 24 hours, otherwise.
     */
    private void loadPlaylist(long MaxExpiredMilliSecs) {
        Intent load_intent = new Intent("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.action.LOAD", null, this, Radio110026_PlaylistManager.class);
        load_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110026_playlist.json");
        load_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxExpiredMilliSecs);
        startService(load_intent);
    }


    /**
     * Receives a fetch result: the pending item and task are cleared first so a second result or a
     * cancel has nothing left to act on, then the dialog work is posted to the main-thread
     * handler, where it removes progress dialog 3, stores the info text in the trackInfo fields
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(() -> {
                removeDialog(3);

                String title = "";
                String artist = "";
                String album = "";
                String year = "";
                String new_line = System.getProperty("line.separator");
                String shoutcast = "";
                // StreamInfo.empty() is compared by reference, so only that exact object, or null,
                // selects the plain title path.
                if (info != null && info != StreamInfo.empty()) {
                    String stream_description = info.getStreamTitle();
                    // A non-empty stream title is placed under the track title after a blank line;
                    // for example, a track titled News with stream title Live Show yields News, a
                    // blank line, then Live Show.
                    title = stream_description.length() > 0 ? item.title + new_line + new_line + stream_description : item.title;

                    String onlineStatus;
                    // A non-zero status selects the online text and zero the offline text; the
                    // listener counts, peak, maximum and bitrate follow, one per line, joined with
                    // the platform line separator.
                    if (info.status != 0)
                        onlineStatus = this.getString(R.string.metadata_status_online);
                    else
                        onlineStatus = this.getString(R.string.metadata_status_offline);
                    shoutcast = onlineStatus + new_line
                            + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + new_line
                            + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + new_line
                            + this.getString(R.string.metadata_max_listeners, info.maxListeners) + new_line
                            + this.getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    title = item.title;
                }
                trackInfoTitle = title;
                // Album, artist and year are stored as empty strings here, so onPrepareDialog
                // hides their rows for info built by this method.
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag must be set before showDialog(2), because onPrepareDialog fills the
                // view only while it is true.
                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.uri);
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be the same object, then stores the mode name under PLAYLIST_MODE, where getShuffleMode
     * reads it first; a null or empty message shows no toast, which is how the options menu path
     * stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String Message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (Message != null && Message.length() > 0) {
            showToast(Message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and to this screen's playlist, then
     * stores its name under REPEAT_MODE; as with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String Message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (Message != null && Message.length() > 0) {
            showToast(Message);
        }
    }

    /**
     * Both buttons share ok_listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by the back key or a touch outside, which reports no button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener ok_listener, DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok_listener)
                .setNegativeButton(android.R.string.cancel, ok_listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    /**
     * The incoming flag is kept only when the service is on this screen's playlist, so another
     * screen's playback never shows a pause button here; exactly one of play and pause is visible
     * afterwards, with either view looked up on demand when not cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;


        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);    // Hide the play button if this track is playing
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);    // Hide the pause button if this track is NOT playing
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String new_html) {
        return ((new_html != null) && (!new_html.equals(lastBadHtml)));
    }

    /**
     * Stores the pending sound request and explains why WRITE_SETTINGS is needed; OK opens the
     * system screen for this app's package with request code 50, and onActivityResult then checks
     * the permission again and continues with saveTrackWithPermission. The negative button or
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent settings_intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settings_intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                            startActivityForResult(settings_intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                },
                dialog -> {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                });
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String Message) {
        if (Message != null && Message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(Message);
                toast.show();
            }
        }
    }

    /**
     * White means take the colours from the toolbar_theme attribute: the text colour becomes that
     * theme's primary colour, and if no theme style resolves, textColor keeps its previous value.
     * The accent colour is then taken from the theme, falling back to textColor, and the fixed
     * controls above the list are tinted; onCreate calls this with white.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), textColor);
        }

        // Update the colors of any fixed, non-toolbar controls (e.g, the media controls above the audio list)
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(textColor);
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(textColor);
        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * trackIndex is a playlist position and type is a RingtoneManager type constant. Checks run in this
     * order: external storage mounted, playlist present, valid item, not a live stream, and
     * telephony present for the ringtone type. The copy itself is done by SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // The external storage check comes first, so with storage unmounted the user sees the
        // no-storage message even when the playlist or the index is also unusable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audio_item = (playlist != null && playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audio_item != null) {
                    if (audio_item.type.isLiveStream()) {
                        // getSoundTypeName throws IllegalArgumentException for anything but the
                        // three RingtoneManager types, so type must be one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!isTelephonyAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the sound type travel as extras to
                        // SetRingtoneService, which does the copy; its outcome is broadcast as
                        // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent service_intent = new Intent(Radio110026.this, SetRingtoneService.class);
                        service_intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", audio_item);
                        service_intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service_intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(service_intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found on first use and cached; when the layout has no such view the call
     * does nothing.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The playlist's current index is set first, so the service's play request and the highlighted
     * row agree; the adapter lookup then confirms the index points at an item. With an adapter,
     * item and service present, the playlist goes to the service and a play intent carrying
     * TRACK_INDEX is started; otherwise only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem audioItem = adapter.getItem(trackIndex);
            if (audioItem != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play_intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
                    startService(play_intent);

                    // Play back state has changed, so don't reuse the cached playback UI

                    trackTitleView = null;

                    // When not yet bound, the same play intent is used to bind, and
                    // onServiceConnected refreshes the UI; when already bound the UI is refreshed
                    // here, and because trackTitleView was nulled it rewrites the title.
                    if (!serviceBound) {
                        serviceBinding = true;
                        bindService(play_intent, playbackConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updatePlaybackUi();
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState and is shown again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * Lower-cases the activity type and adds a suffix, giving radio_event.
     */
    private static String buildAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, the
     * service that setTrackAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * AudioServiceReceiver - broadcast receiver for AudioService notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so this
            // screen's controls never show another screen's track or position.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = null;
                String state_name = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                int player_type_index = intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant, since valueOf
                // throws for a null or unknown name.
                state = AudioService.PlaybackState.valueOf(state_name);

                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blinker with the time visible, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop drops it; the title is
                    // cleared unless it already shows the no_track text, so that message stays
                    // visible after a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which restarts the one-second
                    // progress updater, and stops any blinking.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the last position on screen and blinks it until another state
                    // arrives.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // The list is redrawn after any state change so each row shows its current playing
                // state.
                RecyclerView.Adapter rv_adapter = recyclerView.getAdapter();
                if (rv_adapter != null) {
                    rv_adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes both to the seek bar, when one is cached, and through
                // TimeFormat.format to the time text; a missing extra reads as 0.
                if (seekBar != null) {
                    int seek_position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setTimeText(TimeFormat.format(seek_position));
                } else {
                    int seek_position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seek_position));
                }
            } else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string, and with the service stopped any other
                // text is blanked unless the title already shows no_track, which matches the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line; a missing message leaves the
                // title as it was.
                String error_message = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver - broadcast receiver for AudioCacheService notifications.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager service for the LOAD, EXPAND and SAVE requests
     * this screen sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean seamlessUpdate = false;

            if ("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // has no playlist or plays one matching the old playlist; only then does the
                // service receive the new object below.
                seamlessUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat starts OFF on every load, while the shuffle mode comes from the stored
                // preference by way of getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist saved_playlist = Radio110026_PlaylistManager.getCurrentPlaylist();
                if (saved_playlist != null) {
                    playlist = saved_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is synced before the adapter is refreshed, so the new
                    // playlist already carries the service's current index when the list is drawn,
                    // and only then is it saved.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (seamlessUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After a reload a paused service on this playlist starts the blinker again,
                    // as the connection callback does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
            } else if ("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources, which also
                // shows the refresh spinner.
                refreshPlaylist();
            } else if ("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path, without savePlaylist because refreshPlaylist
                // asks the manager to save after expanding, and it ends by hiding the spinner.
                seamlessUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist saved_playlist = Radio110026_PlaylistManager.getCurrentPlaylist();
                if (saved_playlist != null) {
                    playlist = saved_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (seamlessUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String status_name = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws
                    // otherwise; of the error statuses, only ERROR_EXPANDING changes the screen,
                    // by hiding the spinner.
                    status = PlaylistStatus.valueOf(status_name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Hands the new playlist to the audio service, keeping the current track if the service
     * is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.ensureLoaded();

                // When the service's playlist is this screen's own object, the index is left
                // alone; otherwise the service must be on a playlist matching the new one, or the
                // method returns and the service keeps its own playlist.
                if (!service_playlist.sameAs(playlist)) {
                    if (!service_playlist.matches(newPlaylist))
                        return;

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new playlist is searched for that item, first by item
                    // and then by uri. Example: service index 3, but the current item now sits at
                    // position 5 of the new list, so indexOf returns 5.
                    int current_index = service_playlist.getCurrentIndex();
                    if (current_index == -1 || !AudioItem.areSame(service_playlist.getItem(current_index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            current_index = newPlaylist.indexOf(current_item);
                            if (current_index == -1)
                                current_index = newPlaylist.indexOfUri(current_item.uri);
                        } else
                            current_index = -1;
                    }

                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(current_index))
                        newPlaylist.setCurrentIndex(current_index);
                }
                // The new playlist takes over the service's playback state, which
                // savePlaybackState later stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // The service receives the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * BlinkTimer - provides the current time blinking when a track is not playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            TextView ctv = currentTimeView;
            if (ctv != null) {
                if (timeTextVisible)
                    ctv.setVisibility(View.VISIBLE);
                else
                    ctv.setVisibility(View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and the time text, where -1 means no position and
     * shows 0:00, then re-posts itself after 1000 ms only while the service is playing, so the
     * chain ends by itself on pause or stop; onStop removes it from both views it may be posted
     * on.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek_position = audioService.getPosition();

                    if (seek_position != -1) {
                        seekBar.setProgress(seek_position);
                        setTimeText(TimeFormat.format(seek_position));
                    } else {
                        seekBar.setProgress(seek_position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int seek_position = audioService.getPosition();
                    if (seek_position != -1)
                        setTimeText(TimeFormat.format(seek_position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs in the background over every playlist item to bring the cache service's records in line
     * with the files on disk and with the service's playback state; it returns true when any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio110026 activity;

        protected final Boolean doInBackground(Void[] voidArr) {
            Boolean modifiedCache = false;
            Playlist playlist = this.activity.playlist;

            if (playlist != null && this.activity.audioCacheService != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

                if (this.activity.audioService != null) {
                    // <editor-fold defaultstate="collapsed" desc="Audio service present">
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as the current one.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean sameAsCurrentItem = audioItem.matches(currentItem);

                            // Check for items in cache that have changed state (e.g, from downloaded to not downloaded)
                            if (cacheService.contains(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                // An entry flagged downloaded whose file is gone, has no name, or
                                // whose cache is disabled loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean downloaded = (cacheEnabled) && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        cacheService.setDownloaded(audioUri, false);
                                        modifiedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (cacheEnabled) && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (downloaded)
                                        cacheService.setDownloaded(audioUri, true);
                                    else
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    modifiedCache = true;
                                }

                                // check if we should auto-download the item
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they cannot be downloaded or are live streams; a PLAYING or
                                // STREAMING mark left on a row that is no longer the current track
                                // of this playlist becomes STOPPED.
                                if ((autoDownloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                                        cacheService.download(audioItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!sameAsCurrentItem)) {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        modifiedCache = true;
                                    }
                                }
                            }
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while the service plays and PAUSED while it is paused; a stopped
                            // service leaves the mark unchanged.
                            boolean itemChanged = playingThisPlaylist && sameAsCurrentItem;
                            if (itemChanged) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setStatus(audioUri, (this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    modifiedCache = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                    // </editor-fold>
                } else {
                    // <editor-fold defaultstate="collapsed" desc="Audio service not present">
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (cacheService.contains(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                boolean cacheModified = false;
                                if (cacheItem.downloaded) {
                                    boolean downloaded = (cacheEnabled) && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        cacheService.setDownloaded(audioUri, false);
                                        cacheModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (cacheEnabled) && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (downloaded)
                                        cacheService.setDownloaded(audioUri, true);
                                    else
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    cacheModified = true;
                                }
                                if (cacheModified)
                                    modifiedCache = true;
                            }
                        }
                    }
                    // </editor-fold>
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(modifiedCache);
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        protected final void onPostExecute(Boolean bool) {
            RecyclerView.Adapter adapter;
            boolean cacheModified = bool.booleanValue();
            if (!isCancelled() && cacheModified && this.activity.recyclerView != null) {
                adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Views are looked up after super.onCreate; the saved state is restored next, then the launch
     * intent decides auto-play, and only then is the playlist loaded, expanded or built, because
     * those steps read the restored flags.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110026_activity_title);

        // Inflate the view for music controls adjacent to the audio list...
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id it has in the radio_controls layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);      // If inflation is unsuccessful, hide the containing view
        }

        playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameRes(this);
        }

        // The local flag also turns true when a pending info item was restored, and it sets the
        // maximum playlist age to 0 below.
        boolean showingTrackInfo = false;

        if (state != null) {
            this.showingTrackInfo = showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            // Every key read here must match the key written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            showingTrackInfo |= pendingTrackInfoItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");

            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch; a recreated activity or one opened from the
        // notification leaves playback as it is.
        autoPlayPending = (state == null) && (!fromNotification);

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist; the expandable flag is computed only on a fresh
        // start, and the spinner appears only for an expansion.
        if (Radio110026_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110026_track_types, R.array.Radio110026_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio110026_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110026_track_types, R.array.Radio110026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 milliseconds is 24 hours; while track info is showing or pending the
                // age limit is 0.
                long maxExpiredMilliSecs = (showingTrackInfo || (pendingTrackInfoItem != null)) ? 0 : 86400000L;
                loadPlaylist(maxExpiredMilliSecs);
            } else {
                // A playlist that is not expandable is built in place from the resource arrays,
                // with its folder, automatic expand mode, stored shuffle mode, repeat off and the
                // class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio110026/radio_playlist_481913_504518_110026";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio110026_track_files, R.array.Radio110026_track_titles, R.array.Radio110026_track_descriptions, R.array.Radio110026_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // refreshAdapter may also start auto-play when the service happens to be bound
                // already.
                refreshAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // White asks applyToolbarColor to take its colours from the toolbar theme.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            // Dialog 3 is the progress dialog shown while track info is fetched; cancelling it
            // cancels the task and clears the pending item, so a late result is not shown for a
            // request the user dropped.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new ProgressDialog.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = pd;
            }
            break;

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state no
                                // longer reopens the dialog.
                                showingTrackInfo = false;
                            }
                        }))
                        .setOnCancelListener((new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }))
                        .create();
            }
            break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * The share item becomes an always-visible toolbar action with an icon when shareAsAction is
     * set, and is removed otherwise; the refresh item is kept only when needRefreshAction is set,
     * and a spinner request recorded earlier is honoured now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem item = share_item;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the new ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);      // true = cancel even if still running
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave alreadyHandled false, so the superclass also receives them; repeat items
     * count as handled only when a playlist exists. The message stays null for these items, so
     * mode changes from the menu show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean alreadyHandled = true;
        String message = null;
        Playlist.ShuffleMode new_shuffle_mode;
        Playlist.RepeatMode new_repeat_mode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                alreadyHandled = true;
                break;

            case R.id.refresh:
                // The list position and current track are saved before the playlist is
                // re-expanded.
                savePlaybackState();

                refreshPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

                alreadyHandled = true;
                break;

            case R.id.shuffle_mode_on:
                new_shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(new_shuffle_mode, message);
                alreadyHandled = false;
                break;

            case R.id.shuffle_mode_off:
                new_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(new_shuffle_mode, message);
                alreadyHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    new_repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(new_repeat_mode, message);
                    alreadyHandled = true;
                } else
                    alreadyHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    new_repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(new_repeat_mode, message);
                    alreadyHandled = true;
                } else
                    alreadyHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    new_repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(new_repeat_mode, message);
                    alreadyHandled = true;
                } else
                    alreadyHandled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                alreadyHandled = true;
                break;

            case R.id.share:
                // Share the currently playing track, if there is one, or the selected track otherwise ...
                String share_text = "";
                // A track in the service is shared as its now-playing text, unless that text is
                // the no_track string, followed by the uri of a remote item; without one the
                // playlist's selected track is shared, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String now_playing_text = audioService.getNowPlayingText();
                    if (now_playing_text != null && now_playing_text.length() > 0 && (!now_playing_text.equals(getString(R.string.no_track))))
                        share_text = getString(R.string.listening_to, now_playing_text);
                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isRemote()) {
                        if (share_text.length() > 0)
                            share_text += " ";
                        share_text += current_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No track is playing, so just share the selected track
                    AudioItem selected_item = playlist.getCurrentItem();
                    share_text = buildNowPlayingText(selected_item);
                }

                if (share_text.length() == 0)
                    share_text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));

                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(share_intent);

                alreadyHandled = true;
                break;

            default:
                alreadyHandled = false;
                break;
        }

        // Anything not handled here goes to the superclass.
        if (!alreadyHandled) {
            if (super.onOptionsItemSelected(item))
                alreadyHandled = true;
        }

        return alreadyHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are stored each time the screen leaves the
        // foreground, and refreshAdapter restores the position.
        savePlaybackState();

        retainingForConfigChange = false;
    }

    /**
     * For dialog 2 each section's heading, divider and text are shown together when its value is
     * non-empty and hidden together otherwise. For dialog 3 the fetch starts here, so every
     * showDialog(3) starts a new fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null)
                            artist_heading.setVisibility(View.VISIBLE);
                        if (artist_line != null)
                            artist_line.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null)
                            artist_heading.setVisibility(View.GONE);
                        if (artist_line != null)
                            artist_line.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null)
                            album_heading.setVisibility(View.VISIBLE);
                        if (album_line != null)
                            album_line.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null)
                            album_heading.setVisibility(View.GONE);
                        if (album_line != null)
                            album_line.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null)
                            year_heading.setVisibility(View.VISIBLE);
                        if (year_line != null)
                            year_line.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null)
                            year_heading.setVisibility(View.GONE);
                        if (year_line != null)
                            year_line.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null)
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null)
                            shoutcast_heading.setVisibility(View.GONE);
                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View desc_heading = trackInfoView.findViewById(R.id.description_heading);
                    View desc_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (desc_heading != null)
                            desc_heading.setVisibility(View.VISIBLE);
                        if (desc_line != null)
                            desc_line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so it runs after the dialog is laid out,
                                // when the restored offset can take effect.
                                scroller.post(new Runnable() {
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (desc_heading != null)
                            desc_heading.setVisibility(View.GONE);
                        if (desc_line != null)
                            desc_line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audio_item = pendingTrackInfoItem;
                    // Live streams fetch stream info unless their uri equals lastBadHtml, in which
                    // case the dialog is shown at once with empty info; other tracks use
                    // AssetInfoTask for bundled assets and RemoteInfoTask for anything else.
                    if (audio_item.type.isLiveStream()) {
                        if (isNewHtml(audio_item.uri)) {
                            pendingTrackInfoItem = audio_item;

                            StreamInfoTask.Listener callback = new Radio110026StreamListener(this, audio_item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audio_item.uri});
                        } else {
                            showTrackInfo(audio_item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audio_item;

                        TrackInfoCallback callback = new Radio110026TrackInfoCallback(this, audio_item);

                        if (audio_item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String file_path = audio_item.uri;
                                String folder_path = playlist != null ? playlist.folder : "Radio110026/radio_playlist_481913_504518_110026";
                                // Asset paths are relative to the playlist folder, so "folder" and
                                // "a.mp3" become "folder/a.mp3". An empty or null folder leaves
                                // the URL as it is. Before the playlist is loaded, the expander's
                                // folder is used.
                                if (folder_path != null && !"".equals(folder_path)) {
                                    file_path = folder_path + "/" + file_path;
                                }
                                // openFd throws IOException when the path cannot be opened as an
                                // asset file descriptor; the catch then clears the task and
                                // pending item and posts a task that shows the info dialog for the
                                // item.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file_path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio110026ShowTrackInfoTask(this, audio_item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audio_item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after state restore, the progress dialog is
                    // removed and the failure reported rather than leaving it open.
                    if (handler != null) {
                        handler.post(new Radio110026ErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission;
        // the permission is checked again rather than trusting resultCode, and the request
        // continues only when both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 map back to ringtone, notification and alarm; an empty grantResults array
     * leaves the request unfinished, and the pending fields are reset after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
                    play_intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                    startService(play_intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise they only move this playlist's selection and redraw the list, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getShuffleMode, so it follows the
                // preference even if the playlist object holds a different value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or mode treated as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * onCreateContextMenu stores the list position as the item id and the action as the group id,
     * so the group picks the action and the item id the track; an id of -1 goes straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int selected_item_index = item.getItemId();
        if (selected_item_index != -1) {
            Intent intent = null;
            handled = true;

            switch (item.getGroupId()) {
                // Group 11 downloads a track and plays it when ready: the PendingIntent wraps a
                // PLAY intent carrying the index, player type, playlist id, manager prefix, title
                // and a second PendingIntent that reloads the playlist file. Each PendingIntent
                // gets its own request code from IdGenerator.next() so the two are not merged by
                // the system.
                case 11: {
                    // Download the track; the pending intent plays it once the download is ready
                    Playlist token_playlist = playlist;
                    if (token_playlist != null) {
                        AudioItem audio_item = token_playlist.getItem(selected_item_index);
                        if (audio_item != null && audio_item.isDownloadable() && (!audio_item.type.isLiveStream())) {
                            Intent play_intent = null;
                            PendingIntent play_pending_intent = null;
                            int play_request_id = IdGenerator.next();

                            play_intent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
                            play_intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", selected_item_index);
                            play_intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                            if (token_playlist != null)
                                play_intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", token_playlist.id);
                            play_intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110026_PlaylistManager.getPrefix());
                            String audio_item_title = audio_item.title;
                            if (audio_item_title != null && !audio_item_title.isEmpty())
                                play_intent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", audio_item_title);

                            Intent load_intent = Radio110026_PlaylistManager.createLoadIntent(this, "Radio110026_playlist.json");
                            play_intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                            play_pending_intent = PendingIntent.getService(this, play_request_id, play_intent, 0);

                            if (play_pending_intent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same play PendingIntent as its auto-play target.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audio_item.uri, false, true, play_pending_intent);
                                } else {
                                    intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audio_item.uri);
                                    intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", play_pending_intent);
                                    this.startService(intent);
                                }

                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Group 12 downloads without playing, under the same downloadable and not-live
                // conditions as group 11.
                case 12: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null) {
                        AudioItem audio_item = token_playlist.getItem(selected_item_index);
                        if (audio_item != null && audio_item.isDownloadable() && (!audio_item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio_item.uri);
                            } else {
                                intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audio_item.uri);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

                // Group 13 cancels a download only through a bound cache service; without one
                // nothing happens.
                case 13: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null && audioCacheService != null) {
                        AudioItem audio_item = token_playlist.getItem(selected_item_index);
                        if (audio_item != null) {
                            audioCacheService.cancelDownload(audio_item.uri);
                        }
                    }
                }
                break;

                // Group 19 deletes the cached file, through the bound service or by starting
                // AudioCacheService with a DELETE intent.
                case 19: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null) {
                        AudioItem audio_item = token_playlist.getItem(selected_item_index);
                        if (audio_item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audio_item.uri);
                            } else {
                                intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audio_item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

                // Group 18 resets a track's stored progress to 0; when it is the service's current
                // track on this playlist, playback is stopped first, and the list is redrawn only
                // if something changed.
                case 18: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null && audioService != null) {
                        boolean changed = false;
                        boolean current_track = token_playlist.matches(audioService.getPlaylist()) && token_playlist.isCurrentIndex(selected_item_index);
                        if (current_track) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            changed = true;
                            if (audioCacheService != null)
                                audioCacheService.setProgress(token_playlist.getUri(selected_item_index), 0);
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(token_playlist.getUri(selected_item_index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    // Play the selected track
                    playTrack(selected_item_index);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop, groups 16 and 17, act only on the service's current track of a
                // matching playlist; other rows are ignored.
                case 16: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null && audioService != null) {
                        if (token_playlist.matches(audioService.getPlaylist()) && token_playlist.isCurrentIndex(selected_item_index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null && audioService != null) {
                        if (token_playlist.matches(audioService.getPlaylist()) && token_playlist.isCurrentIndex(selected_item_index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Group 6 stores the item as pending and shows progress dialog 3, whose
                // onPrepareDialog starts the fetch.
                case 6: {
                    Playlist token_playlist = playlist;
                    if (token_playlist != null) {
                        AudioItem audio_item = token_playlist.getItem(selected_item_index);
                        if (audio_item != null) {
                            audio_item.type.isLiveStream();
                            pendingTrackInfoItem = audio_item;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1:
                    // Setting a sound needs WRITE_SETTINGS first and then the storage permission.
                    if (ringtoneEnabled) {
                        // With WRITE_SETTINGS already granted, the flow goes straight to the
                        // storage permission step; otherwise the settings screen comes first and
                        // onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, selected_item_index);
                        } else {
                            requestWriteSettingsPermission(1, selected_item_index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, selected_item_index);
                        } else {
                            requestWriteSettingsPermission(2, selected_item_index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, selected_item_index);
                        } else {
                            requestWriteSettingsPermission(3, selected_item_index);
                        }
                    }
                    break;

                // Group 4 shares the chosen track's text; a missing playlist or item shows an
                // error toast and starts nothing.
                case 4:
                    if (shareEnabled) {
                        // Share the selected track

                        AudioItem selected_item = null;
                        if (playlist != null) {
                            selected_item = playlist.getItem(selected_item_index);
                            if (selected_item != null) {
                                String share_text = buildNowPlayingText(selected_item);
                                if (share_text.length() == 0)
                                    share_text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share_text);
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

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Each key written here is read back in onCreate; the scroll offset is read from the live
     * dialog only while it is showing, so otherwise no TrackInfoScrollY entry is written and
     * onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is written only when present, so a restored activity sees null when no
        // fetch was running.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binding uses a START action with player type 3 and BIND_AUTO_CREATE, which creates the
     * service if it is not running; the receivers are registered after the bind request, and
     * updatePlaybackUi does nothing until a service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service ...
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Radio110026_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // The next start restarts both: updatePlaybackUi posts the progress updater while
        // playing, and the rebind starts the blinker again while paused.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next start look them up again and lets
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A white toolbar colour leaves the controls' background unchanged, but the text colour is
     * still applied, where white again means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout audio_controls = findViewById(R.id.music_controls);
            if (audio_controls != null)
                audio_controls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the list position as the item id, which
     * onContextItemSelected decodes; the ringtone entry also requires telephony, and the option
     * switches decide which entries appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = null;
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);


            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is
     * started, so the service finds it when it writes the JSON file; a PLAYLIST_SAVED broadcast
     * follows.
     */
    private void savePlaylist() {
        // Save the playlist ...
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.action.SAVE", null, this, Radio110026_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110026_playlist.json");
        Radio110026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static helper with the material style name.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        // Currently don't do anything
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists refresh on restart: a saved status of EXPANDED triggers a new
     * expansion, SAVED a load with a 24-hour age limit, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus saved_status = Radio110026_PlaylistManager.readStatus(this);
            if (saved_status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (saved_status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the same expander settings onCreate uses but
     * without fromResources, then asks it to expand the four resource arrays and save the result
     * to the JSON file; the spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist() {
        // Expand the playlist ...
        Intent expand_intent = new Intent("com.fenvanix.northdakotausa.Radio110026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110026_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110026/radio_playlist_481913_504518_110026";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio110026_PlaylistManager.setCurrentPlaylist(expander.build());
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110026_track_files);
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110026_track_titles);
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110026_track_descriptions);
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110026_track_types);
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110026_playlist.json");
        expand_intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position written by savePlaybackState, and then applies any pending auto-play under the same
     * rule as onServiceConnected: only a stopped service, or a paused one on another playlist, is
     * started.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110026));
        } else {
            TrackListAdapter rv_adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (rv_adapter != null) {
                rv_adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences shared_preferences = getPreferences(Activity.MODE_PRIVATE);
        if (shared_preferences != null) {
            final int listIndex = shared_preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One preference file holds the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then this screen's playlist, then the service, and SEQUENTIAL
     * when none exists; a stored value must be a ShuffleMode name, since valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * player state and current index; playerState must not be null here, since name() is called on
     * it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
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
     * This reports only whether the service holds a matching playlist, not whether it is playing;
     * callers check the playback state separately.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so the check passes; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this))
                hasPermission = true;
            else
                hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports that the device
     * cannot take calls.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The pending request is cleared even when no menu item exists, so a later menu build does not
     * show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is on this playlist: the title is written only when
     * trackTitleView is null, that is after onStop or playTrack; the time shows the position or
     * 0:00; and while playing any pending updater is removed from both views before one is posted,
     * so only one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    if (seekBar != null)
                        seekBar.removeCallbacks(progressUpdater);
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
