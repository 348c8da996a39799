/*
 * An Android screen that lists the tracks of one radio playlist, controls a bound audio playback
 * service, and shows the now-playing text, the elapsed time and the play/pause state. The playlist
 * is either built at once from resource arrays or loaded and expanded by a separate
 * playlist-manager service; that service's local broadcasts replace the playlist field and
 * reconcile it with the list the playback service holds. Commands such as play, pause, next and
 * stop go to the playback service as startService intents, and state, position and text come back
 * as local broadcasts. Those broadcasts are acted on only while the service is playing this
 * screen's playlist. Row context-menu actions pass through permission checks to a ringtone-setting
 * service, or lead to sharing, cache downloads, or a track-info dialog filled by background tasks.
 * Binding and receiver registration happen in onStart and are undone in onStop, and view
 * references cached in fields are dropped there so they are looked up again.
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

public class Radio110031
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper instance is shared by every instance of this screen; it is only
     * consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder on each connection and cleared only in onDestroy, so it can still
     * point at the service between onStop and the next connection; nearly every use is
     * null-checked.
     */
    private AudioService audioService;
    private Radio110031.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private Radio110031.SetRingtoneReceiver setRingtoneReceiver;
    private Radio110031.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries; cancelled and dropped in onStop so it does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created and reused afterwards; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, saved only while the dialog is showing
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text shown in the track-info dialog. applyStreamInfo
     * fills them, onSaveInstanceState stores them, and each null or empty one hides its heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing dialog 3,
     * onPrepareDialog starts the fetch from it, and it is saved as a parcelable so a recreated
     * screen can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen here. hasNewHtml compares a stream uri
     * against it, and a match makes the info dialog skip the network fetch and show empty stream
     * info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs the playlist manager to load or expand it. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. The first point that sees
     * both a playlist and the service consumes it and plays track 0 if nothing else is playing.
     */
    private boolean autoPlayOnStart;
    /**
     * Raised when the framework asks for a non-configuration instance and lowered again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction request made before the menu item existed, so
     * onCreateOptionsMenu can expand the refresh action once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is restored from saved state and set
     * when the playlist is loaded through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. Both ways of closing it clear the
     * flag, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both
     * match, or by the manager's shared playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not yet resolved. It feeds
     * the fallback share text.
     */
    int appLabelId = -1;
    /**
     * With pendingTrackIndex, remembers which sound action (1 ringtone, 2 notification, 3 alarm)
     * and which row wait on a permission prompt, a confirm dialog or the settings screen. -1 in
     * either means nothing is pending, and every cancel or result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set only by a completed connection, while serviceBinding is set as soon as
     * bindService is called. onStart checks both to avoid a second bind, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries appear and whether the matching handlers in
     * onContextItemSelected act.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the blinking elapsed-time text; each tick shows or hides the view according to it
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity,
     * the main thread; the track-info callbacks use it to reach dialog code.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It takes precedence over
     * autoPlayOnStart and is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection to the playback service, shared by the bind in onStart and the bind made by
     * playTrack when not yet bound, so onStop can unbind with the same object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on every (re)binding. The service reference comes from the binder's
        // serviceRef, and the screen is refreshed before the playlists are reconciled.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service must hand back a ServiceBinder; the reference taken from serviceRef may
            // be null, which is why the steps below test audioService again.
            Radio110031.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio110031.this.serviceBound = true;
            Radio110031.this.updateNowPlayingUi();
            // A service paused on this list restarts the blinking time text that onStop had
            // stopped.
            if (Radio110031.this.audioService != null && Radio110031.this.isPlayingThisPlaylist()
                    && Radio110031.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio110031.this.startBlinking();
            }

            // Reconciles the two lists. A non-empty service list that matches ours replaces our
            // instance, so rows show the same object whose current index the service advances. An
            // absent or empty service list gets ours, and a non-matching one is left alone because
            // it belongs to other playback.
            if (Radio110031.this.playlist != null && Radio110031.this.audioService != null) {
                Playlist serviceList = Radio110031.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio110031.this.playlist.matches(serviceList)) {
                        Radio110031.this.playlist = serviceList;
                        Radio110031.this.audioService.playerType = 3;
                        Radio110031.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio110031.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio110031.this.audioService.setPlaylist(Radio110031.this.playlist);
                    Radio110031.this.audioService.playerType = 3;
                    Radio110031.this.audioService.setAutoPlay(false);
                }

                // Operator precedence makes this "stopped, or (paused and on another list)".
                // Example: the service is paused on this very list, so canAutoPlay is false and
                // the user's paused position is kept.
                boolean canAutoPlay = Radio110031.this.audioService.isStopped()
                        || Radio110031.this.audioService.isPaused() && !Radio110031.this.playlist.matches(Radio110031.this.audioService.getPlaylist());
                // Both auto-play flags are cleared even when canAutoPlay is false, so a later
                // rebind, say after returning from another screen, does not start playback again.
                if (Radio110031.this.autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        Radio110031.this.playTrack(Radio110031.this.autoPlayIndex);
                    }
                    Radio110031.this.autoPlayIndex = -1;
                    Radio110031.this.autoPlayOnStart = false;
                } else if (Radio110031.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio110031.this.playTrack(0);
                    }
                    Radio110031.this.autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // that checks only audioService may still reach the old service.
            Radio110031.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service is pointed at its working file and then loads this
            // screen's own cache file, so each radio screen keeps separate cache records.
            Radio110031.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio110031.this.cacheBound = true;
            Radio110031.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio110031.this.audioCacheService.loadCache("Radio110031_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is dropped with the connection, since it refers to work on a service
            // that is gone.
            Radio110031.this.cacheBound = false;
            Radio110031.this.pendingTask = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible to show a paused state.
     * stopBlinking stops the timer and forces the text visible, so the text never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio110031.this.timeCurrentView != null) {
                if (Radio110031.this.blinkVisible) {
                    Radio110031.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio110031.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio110031.this.blinkVisible = !Radio110031.this.blinkVisible;
            }

        }
    });
    /**
     * Progress loop. Each run shows the service position and reposts itself 1000 ms later only
     * while the service is playing, so pausing or stopping ends the loop. The seek bar hosts the
     * repost when present, otherwise the time text view does.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio110031.this.audioService != null) {
                if (Radio110031.this.seekBar != null) {
                    int time = Radio110031.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00 and
                    // the seek bar receives -1 unchanged.
                    if (time != -1) {
                        Radio110031.this.seekBar.setProgress(time);
                        Radio110031.this.setTimeText(TimeFormat.format(time));
                    } else {
                        Radio110031.this.seekBar.setProgress(time);
                        Radio110031.this.setTimeText("0:00");
                    }

                    if (Radio110031.this.audioService.isPlaying()) {
                        Radio110031.this.seekBar.postDelayed(Radio110031.this.progressRunnable, 1000L);
                    }

                    return;
                }

                int time = Radio110031.this.audioService.getPosition();
                if (time != -1) {
                    Radio110031.this.setTimeText(TimeFormat.format(time));
                } else {
                    Radio110031.this.setTimeText("0:00");
                }

                if (Radio110031.this.audioService.isPlaying()) {
                    Radio110031.this.timeCurrentView.postDelayed(Radio110031.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a row. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)", and a remote item then gets a space and its uri appended. With no title
     * the uri alone is used, and with neither the text is empty. The result is always passed
     * through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the parts that are present are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    String meta = title + " (";
                    if (haveArtist) {
                        meta = meta + artist;
                        if (haveAlbum) {
                            meta = meta + ", " + album;
                            if (haveYear) {
                                meta = meta + ", " + year;
                            }
                        } else if (haveYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (haveAlbum) {
                        meta = meta + album;
                        if (haveYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (haveYear) {
                        meta = meta + year;
                    }

                    title = meta + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * type is one of the internal sound codes 1, 2 or 3 and doubles as the permission request
     * code, so onRequestPermissionsResult can map the answer back to a sound type. The pending
     * pair is stored first, because the rationale dialog and the system prompt both finish
     * asynchronously.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale shown, the confirm dialog explains the need first.
            // Only its OK button issues the actual permission request; cancel or dismiss clears
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio110031.this.pendingRequestCode = -1;
                                Radio110031.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time rather than the type
                                // argument; both hold the same value unless another request
                                // overwrote the field while the dialog was open.
                                ActivityCompat.requestPermissions(Radio110031.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110031.this.pendingRequestCode);
                                break;
                            default:
                                Radio110031.this.pendingRequestCode = -1;
                                Radio110031.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110031.this.pendingRequestCode = -1;
                        Radio110031.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly and the pending pair is
                // kept for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already held: the internal code is converted to the RingtoneManager type
            // here. Codes other than 1 to 3 do nothing, and the pending pair is cleared in every
            // case.
            switch (type) {
                case 1:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing how old the saved
     * copy may be. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.action.LOAD", null, this, Radio110031_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110031_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a track-info fetch. The task and pending item are cleared at once, and the dialog work
     * is posted to the handler. There it removes progress dialog 3, fills the text fields, resets
     * the scroll to the top and shows info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110031.this.removeDialog(3);
                    Radio110031.this.applyStreamInfo(item, info);
                    Radio110031.this.trackInfoScrollY = 0;
                    Radio110031.this.showingTrackInfo = true;
                    Radio110031.this.showDialog(2);
                    Radio110031.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Fills the dialog fields. With real stream info the title is the item title, a blank line and
     * the stream title, and the status block holds five lines: online or offline, current and
     * unique listeners, peak, maximum and bitrate. Without it only the item title is used and the
     * status block is empty. Artist, album and year are always emptied, so those dialog sections
     * stay hidden.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // A reference comparison, so only the exact instance returned by StreamInfo.empty() counts
        // as no information.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to both our list and the service's list, which may be different
     * objects. It then persists the mode name under PLAYLIST_MODE, where getDefaultPlaylistMode
     * reads it back; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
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
     * Same pattern as setPlaylistMode for repeat. The mode is stored under REPEAT_MODE, but lists
     * built or loaded in this class start with repeat OFF regardless of that stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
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
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument; the cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclick, DialogInterface.OnCancelListener oncancel) {
        AlertDialog confirm = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclick).setNegativeButton(android.R.string.cancel, onclick).setOnCancelListener(oncancel).create();
        confirm.show();
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's list, play in
     * every other case. Both buttons are looked up lazily because onStop and the stub inflation
     * may leave the fields empty.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylistPlaying = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (thisPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (thisPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * asks the cache service for the full path and tests that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last one remembered as bad; null is never treated
     * as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when system settings are not yet writable. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with the
     * storage-permission step for the stored sound type and row.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio110031.this.pendingRequestCode = -1;
                        Radio110031.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
                        Radio110031.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio110031.this.pendingRequestCode = -1;
                        Radio110031.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio110031.this.pendingRequestCode = -1;
                Radio110031.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // The callers show the new list before this call, so sameAs means the service
                // already holds it. A list without the new one's id belongs to other playback and
                // the service is left alone.
                if (!current.sameAs(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    // Picks the row the new list should mark as current. The service list's own
                    // index is kept if it still points at the item the service is playing.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. Example: if the service is on a track that sits at row 5 of the new
                    // list, the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that could not be found stays -1, and isValidIndex rejects it, so
                    // the new list keeps the current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so the rows can show playing or
                // paused without waiting for a broadcast.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached both when the service had no list and after the reconciliation above, but
            // not when the service list belongs to other playback.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is created lazily and reused, so a new message replaces the text of the
     * same toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 asks for the colour to be derived from the toolbar theme. If that theme
     * attribute does not resolve, textColor keeps its previous value. The accent colour is derived
     * from the same theme with textColor as fallback, and textColor then tints the play, pause and
     * stop icons and the title and time texts.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarRes));
                this.textColor = titleColor;
            }
        } else {
            this.textColor = titleColor;
        }

        this.accentColor = this.textColor;
        int accentThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeRes), this.textColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }

        TextView timeText = this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }

        ImageView stop = this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * itemIndex is a row position and type a RingtoneManager constant. Checks run in order:
     * external storage mounted, a playlist present, a valid row, not a live stream, and telephony
     * for ringtones only. The first failing check shows a long toast; passing all of them hands
     * the item, folder and type to SetRingtoneService, whose outcome comes back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is looked up lazily because onStop and layout changes may leave the field
     * null.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Marks the row current on our list first, so the list handed to the service already points at
     * the chosen track. The adapter supplies the item, and nothing is sent while the service
     * reference is null. The title view reference is dropped so the next now-playing refresh
     * re-reads the title.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // performs the UI refresh; when bound, the refresh happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * Stores the text even if the view is missing, so it survives in saved state and can be
     * applied once the view exists.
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
     * Accepts RingtoneManager constants, which are 1, 2 and 4. A raw 3, the internal alarm code
     * used elsewhere in this class, is rejected with an exception, so callers must convert before
     * asking for a name.
     */
    private String getRingtoneTypeName(int type) {
        int typeStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
        }

        return this.getString(typeStringId);
    }

    /**
     * Builds the key "radio_event" from a fixed word.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion. A skeleton playlist with folder, AUTOMATIC expand mode, the stored
     * shuffle mode, repeat OFF and this class name as id is placed in the manager's shared slot
     * before the service starts. The intent carries the resource-array ids and asks for a save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110031_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio110031/radio_playlist_481913_504518_110031";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio110031_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110031_track_files);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110031_track_titles);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110031_track_descriptions);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110031_track_types);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110031_playlist.json");
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. It repeats the auto-play rule of onServiceConnected, because the
     * playlist may arrive after the service connection and this call must then start playback.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110031));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    // Without a pending index or first-launch flag nothing is played, and
                    // returning here leaves autoPlayOnStart as it is.
                    if (!this.autoPlayOnStart) {
                        return;
                    }

                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(0);
                    }
                }

                // Reached after either auto-play branch, so even a pending-index attempt also
                // clears the first-launch flag.
                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins, and valueOf throws IllegalArgumentException for a name that no
     * longer exists in the enum. Without one the mode falls back to our playlist's, then the
     * service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode defaultMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (defaultMode == null) {
            if (this.playlist != null) {
                defaultMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                defaultMode = this.audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) mapped to 0, so
     * updateAdapter can scroll back. The player state and current index are added when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * True only when bound and the service's list matches this screen's playlist. Most UI updates
     * and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The time text is forced visible so a blink cannot leave it hidden; nothing happens while the
     * view is not yet found.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expands the refresh item's action view to show progress, or, if the menu has not been
     * created yet, sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Returns the seek bar and time text to zero, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Always clears the deferred flag, so a menu built afterwards will not expand the action
     * again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this list. The title is set only while the title
     * view reference is null, which is after onStop or playTrack cleared it. Pending progress
     * callbacks are removed from both possible hosts before one is posted, so only one progress
     * loop runs at a time.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int time = this.audioService.getPosition();
                if (time != -1) {
                    this.setTimeText(TimeFormat.format(time));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressRunnable);
                    }
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The list is placed in the manager's shared slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.action.SAVE", null, this, Radio110031_PlaylistManager.class);
        intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110031_playlist.json");
        Radio110031_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative positions are ignored; any other row is played at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each added entry uses the row position as item id and the action as group id: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes both, and
     * the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110031_activity_title);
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
        // Asks the shared helper whether the parent screen can be reached, passing the fixed key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If settings became writable
        // and the stored request survived, the flow continues with the storage-permission step;
        // otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from our
                    // list's mode; a missing list or null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored default mode rather than the playlist field, so
                    // it follows the last mode saved in preferences.
                    if (this.getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    // While the service plays this list, next goes to the service. Otherwise only
                    // our list's cursor moves, manually, and the rows are redrawn so the new
                    // current row shows; prev follows the same rule.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands our list to the service and sends its current index, or 0
                        // when there is no list, with the same player type set on the service.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and the group id selects
        // the action. Known categories that are not handled leave the switch and still return
        // true; only unknown groups reach super.
        int index = item.getItemId();
        if (index != -1) {
            int category = item.getGroupId();
            // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the fetch, and showTrackInfo later replaces it with the info dialog.
            if (category == 6) {
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingTrackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            Intent intent = null;
            switch (category) {
                // Sound actions 1 to 3 need writable system settings first; if settings are
                // already writable the flow goes straight to the storage-permission step.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Share uses the row's listening text, or the app name when that text is
                    // empty, as a plain-text SEND intent.
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String shareThis = this.buildListeningText(shareItem);
                                if (shareThis.length() == 0) {
                                    shareThis = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appLabelId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareThis);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Group 11 downloads a track and then plays it. A play intent for this list and
                // row is wrapped in a PendingIntent whose request code comes from IdGenerator. It
                // also carries a second PendingIntent that reloads the saved playlist, and the
                // cache service fires the play intent when the download finishes. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int token = IdGenerator.next();
                            Playlist pl = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", pl.id);
                            }

                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110031_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio110031_PlaylistManager.createLoadIntent(this, "Radio110031_playlist.json");
                            // Each PendingIntent gets its own generated request code, so the
                            // reload and play intents do not replace one another.
                            playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, token, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent startDownload = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startDownload.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                                    startDownload.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
                                    startDownload.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(startDownload);
                                }

                                getEventKey();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Group 12 queues a download with no auto-play, directly through the cache service
                // when connected, otherwise by intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri);
                                return true;
                            }

                            Intent startDownload = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startDownload.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                            startDownload.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
                            this.startService(startDownload);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(index);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // list the service is playing; any other row falls through to the default true
                    // result.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Group 18 clears a row's saved progress. On the current track of this list
                // playback is also stopped first. Rows are redrawn only when something was reset
                // and an adapter exists.
                case 18:
                    boolean handled = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 19 removes the cached file, directly or by intent when the cache service
                // is not connected.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110031_activity_title);
        // The controls stub is inflated with the radio control layout and given no id of its own.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        if (this.appLabelId == -1) {
            this.appLabelId = AppUtils.getAppNameRes(this);
        }

        // True when a track-info fetch was interrupted by recreation; it changes the playlist load
        // below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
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

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on start applies only to a fresh launch that did not come from a notification;
        // a recreated screen or a notification tap keeps the service's state.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, no new request is sent; a fresh screen only works
        // out whether the list is expandable, and the spinner shows if an expansion is running.
        if (Radio110031_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110031_track_types, R.array.Radio110031_track_files);
            }

            if (Radio110031_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110031_track_types, R.array.Radio110031_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads with a maximum age of 86400000 ms, that is 24 hours, but passes 0 when the
                // track-info dialog is showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the same folder, modes and id that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio110031/radio_playlist_481913_504518_110031";
                expander = expander.fromResources(this, R.array.Radio110031_track_files, R.array.Radio110031_track_titles, R.array.Radio110031_track_descriptions, R.array.Radio110031_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updateAdapter();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        WindowManager windowMgr = (WindowManager) this.getSystemService("window");
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take its colours from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog infoDialog;
        switch (id) {
            // Dialog 2 shows the track-info layout; OK and cancel both clear showingTrackInfo so a
            // recreated screen does not reopen it.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio110031.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110031.this.showingTrackInfo = false;
                    }
                }).create();
                return infoDialog;
            // Dialog 3 is the indeterminate wait shown during a fetch. Cancelling it cancels the
            // running task and clears the pending item; it is removed rather than dismissed, so
            // the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio110031.this.trackInfoTask != null) {
                            Radio110031.this.trackInfoTask.cancel(true);
                            Radio110031.this.trackInfoTask = null;
                            Radio110031.this.pendingTrackInfoItem = null;
                            Radio110031.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (this.shareEnabled) {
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

        // The refresh item is kept only for lists loaded through the manager. A spinner requested
        // before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the service reference dropped here, the one place
        // that clears audioService.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // Shuffle items do not mark the event handled, so their result comes from super even
        // though the mode has already changed.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before the expansion so the refreshed list can scroll
                // back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share:
                handled = true;
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, and appends the uri of a remote current item. Without a service
                // track it uses the current row of our list, and with neither it falls back to the
                // app name.
                String quote = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        quote = this.getString(R.string.listening_to, text);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (quote.length() > 0) {
                            quote = quote + " ";
                        }

                        quote = quote + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    quote = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (quote.length() == 0) {
                    quote = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appLabelId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", quote);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }

            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state even if the process is stopped
        // later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section of the info dialog and hides the ones that are empty. This runs every
        // time dialog 2 is shown, so stale text from an earlier track is overwritten or hidden.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description's new height is known
                            // only after layout; scrolling at once would be limited to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio110031.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Runs each time dialog 3 is shown and chooses the fetch. A live stream uses a
            // stream-info task unless its uri is the remembered bad one, in which case empty info
            // is shown. An asset uses an asset task, and anything else a remote task. Each path
            // stores its task so cancelling the dialog can stop it.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio110031StreamListener(this, pendingItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    this.showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = pendingItem;
                TrackInfoCallback listener = new Radio110031TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = pendingItem.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // An asset path is the playlist folder, a slash and the uri. Example:
                        // folder "Radio110031/radio_playlist_481913_504518_110031" and uri "a.mp3"
                        // give that folder followed by "/a.mp3". An empty or missing folder uses
                        // the uri alone.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio110031ShowTrackInfoTask(this, pendingItem));
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }

            // With nothing pending, for example when the dialog is shown again after the fetch
            // already finished, an error task is posted instead of starting a fetch.
            if (this.handler != null) {
                this.handler.post(new Radio110031ErrorTask(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the internal sound types. Only an answer whose first result is
        // granted sets the sound, and the pending pair is cleared for every code, including ones
        // passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-loaded lists the manager's saved status decides the follow-up. An expanded
        // list is expanded again, and a saved one is reloaded with the 24-hour maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio110031_PlaylistManager.readStatus(this);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can detect an interrupted fetch; the scroll offset
        // is captured only while the info dialog is showing.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        // The key "LastBad7Html" must stay identical to the one read in onCreate, or the
        // remembered bad uri is lost on recreation.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is reread on each start so a change made elsewhere takes effect.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // Binding starts the service with the START action. The two flags keep repeated starts
        // from binding twice while a connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so registrations stay paired with one start and one stop.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio110031.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio110031.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio110031.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the reference from before the stop, so this refresh can run
        // before the new connection arrives.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio110031_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made or is pending, so a connection still in progress is
        // released as well.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The rebind in onStart restarts the blink when paused and the progress when playing.
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        // The cached title view and seek bar are dropped so they are looked up again; a null title
        // view also makes the next refresh re-read the title text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour; the control bar keeps its background and only the text and
        // icon colours are reapplied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's results: loaded and expanded lists replace ours, a missing
     * saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded) {
                // This must be decided before this.playlist is replaced below. matches compares
                // the service's list with the playlist shown until now. The service is switched to
                // the loaded list only if it had no list or was already on ours.
                if (Radio110031.this.audioService != null
                        && (Radio110031.this.audioService.getPlaylist() == null || Radio110031.this.audioService.getPlaylist().matches(Radio110031.this.playlist))) {
                    updateService = true;
                }

                // Loaded lists always start with repeat OFF and the stored shuffle mode,
                // overriding whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110031.this.getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio110031_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Radio110031.this.playlist = loadedPlaylist;
                    Radio110031.this.playlist.repeatMode = repeatMode;
                    Radio110031.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first aligns the service with the new list where
                    // appropriate. The later setPlaylist covers the case decided before the
                    // replacement, when the service had no list or was on our old one.
                    Radio110031.this.syncServicePlaylist(Radio110031.this.playlist);
                    Radio110031.this.updateAdapter();
                    // After a load the list is saved straight back through the manager.
                    Radio110031.this.savePlaylist();
                    if (updateService) {
                        Radio110031.this.audioService.setPlaylist(Radio110031.this.playlist);
                        Radio110031.this.audioService.playerType = 3;
                    }

                    Radio110031.this.updateNowPlayingUi();
                    // If the service is paused on this list, the time text starts blinking again.
                    if (Radio110031.this.audioService != null && Radio110031.this.isPlayingThisPlaylist()
                            && Radio110031.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio110031.this.startBlinking();
                    }
                }

                return;
            }

            // No usable saved list, so the full expansion from resources is started instead.
            if ("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio110031.this.expandPlaylist();
                return;
            }

            // Same handling as a load but without saving, since the expand request already asked
            // the manager to save; the spinner is hidden afterwards whether or not a list was
            // delivered.
            if ("com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio110031.this.audioService != null
                        && (Radio110031.this.audioService.getPlaylist() == null || Radio110031.this.audioService.getPlaylist().matches(Radio110031.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110031.this.getDefaultPlaylistMode();
                Playlist expandedPlaylist = Radio110031_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Radio110031.this.playlist = expandedPlaylist;
                    Radio110031.this.playlist.repeatMode = repeatMode;
                    Radio110031.this.playlist.shuffleMode = shuffleMode;
                    Radio110031.this.syncServicePlaylist(Radio110031.this.playlist);
                    Radio110031.this.updateAdapter();
                    if (updateService) {
                        Radio110031.this.audioService.setPlaylist(Radio110031.this.playlist);
                        Radio110031.this.audioService.playerType = 3;
                    }
                }

                Radio110031.this.hideRefreshAction();
                return;
            }

            if (!"com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.northdakotausa.Radio110031.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus value, and valueOf throws for an unknown
                // name. Only ERROR_EXPANDING has an effect, hiding the spinner.
                String statusExtra = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110031.this.hideRefreshAction();
                            return;
                        default:
                            return;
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

    /**
     * Applies the playback service's broadcasts to the controls. Every broadcast is dropped unless
     * the service is playing this screen's list, so playback of another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio110031.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
                intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState; valueOf throws on a
                // missing or unknown name. Each case sets the buttons and the blink: Preparing
                // shows the new title and zeroes progress, Stopped resets progress, Playing
                // restarts the progress loop through updateNowPlayingUi, and Paused blinks.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio110031.this.audioService != null) {
                            Radio110031.this.setTrackTitle(Radio110031.this.audioService.getNowPlayingText());
                        }

                        Radio110031.this.updatePlayPauseButtons(true);
                        Radio110031.this.stopBlinking();
                        if (Radio110031.this.seekBar != null) {
                            Radio110031.this.seekBar.setProgress(0);
                        }

                        Radio110031.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio110031.this.resetProgress();
                        Radio110031.this.updatePlayPauseButtons(false);
                        Radio110031.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        // Example: a title showing the last track's text becomes empty, while one
                        // showing no_track is left as it is.
                        if (Radio110031.this.statusText != null
                                && !Radio110031.this.statusText.equals(Radio110031.this.getString(R.string.no_track))) {
                            Radio110031.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio110031.this.updateNowPlayingUi();
                        Radio110031.this.updatePlayPauseButtons(true);
                        Radio110031.this.stopBlinking();
                        break;
                    case Paused:
                        Radio110031.this.updatePlayPauseButtons(false);
                        Radio110031.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = Radio110031.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio110031.this.seekBar != null) {
                    // The position extra defaults to 0 when missing and is formatted as elapsed
                    // time.
                    int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                    Radio110031.this.seekBar.setProgress(position);
                    Radio110031.this.setTimeText(TimeFormat.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
                Radio110031.this.setTimeText(TimeFormat.format(position));
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                // Text arriving while the service is stopped is replaced by an empty title unless
                // the title already reads no_track, and missing or empty text shows no_track.
                if (text != null && text.length() != 0) {
                    if (Radio110031.this.audioService != null && Radio110031.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio110031.this.statusText != null
                            && !Radio110031.this.statusText.equals(Radio110031.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio110031.this.getString(R.string.no_track);
                }

                Radio110031.this.setTrackTitle(text);
                return;
            }

            // An ERROR broadcast puts its message in the title; TRACK_CHANGED and any other action
            // change nothing here.
            if (!"com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio110031.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles cache entries with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execution; every step reads the screen's playlist and services
         * through it.
         */
        Radio110031 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Downloaded files count only while caching is enabled; with it disabled, every
                // downloaded entry in the list is marked not downloaded.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current track, so no row counts as current.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Aligns the downloaded flag with the disk. A flagged entry whose
                                // file is gone, or whose cache is disabled, is unflagged. An
                                // unflagged entry in state DOWNLOADED is flagged when its file
                                // exists and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume once auto-download is on. A PLAYING
                                // or STREAMING mark left on a row that is not current becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of this list mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other service state
                            // leaves the row unchanged and moves on to the next one.
                            if (thisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run; playback marks are left
                    // as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Reports whether any entry changed, so onPostExecute can skip redrawing when nothing
            // did.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only when the task was not cancelled, something
            // changed and the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
