/*
 * Presents a radio playlist as a scrolling track list with play, pause and stop controls, and
 * drives playback through a bound audio service rather than playing audio itself. The playlist is
 * built either straight from array resources or from a JSON file handled by a playlist manager
 * service. That service reports back through local broadcasts, which replace the shared playlist
 * field and hand it to the audio service. onCreate restores saved state and starts loading,
 * onStart binds the service and registers the receivers, onServiceConnected reconciles the
 * activity's playlist with the service's and performs any requested auto-play, and onStop undoes
 * the binding and the registrations. Context menu entries carry the action in the group id and the
 * track index in the item id, and lead to track info dialogs, ringtone setting behind two
 * permission steps, sharing and cache downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the TrackListAdapter, so taps on a row arrive in onItemClick and row
 * menus are built in onCreateContextMenu.
 */
public class  Radio110034            extends AndromoActivity                     
                            implements View.OnClickListener,                    
                                       TrackListAdapter.ItemClickListener,      
                                       TrackListAdapter.ContextMenuListener     
{
    private static boolean DEBUG                                              = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper s_parent_activity_helper    = new AndromoActivity.ActivityHelper();

    /**
     * Name of the JSON file the playlist manager reads in loadPlaylist, writes in savePlaylist and
     * targets when expandPlaylist rebuilds it.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Radio110034_playlist.json";
    /**
     * Cache file the audio cache service loads as soon as it connects.
     */
    private static final String CACHE_JSON_FILE = "Radio110034_cache.dat";
    /**
     * The keys from here through STATUS_TEXT_KEY name entries in the instance-state Bundle;
     * onSaveInstanceState writes them and onCreate reads them back, so a recreated activity keeps
     * the track info texts, the pending fetch and the refresh indicator state.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These three keys go into the activity's own private preferences through savePlaybackState;
     * refreshPlaylistAdapter reads LIST_INDEX_KEY to scroll back to the saved row.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Shuffle and repeat mode names live in the shared preferences from getPrefs, written by
     * setPlaylistMode and setRepeatMode; getPlaylistMode reads the shuffle entry back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Preference file name used by getPrefs, so the stored modes are shared with any other
     * activity that opens the same file.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.fenvanix.northdakotausa.AudioActivity";
    /**
     * These three codes name both the runtime permission request and the sound type wanted;
     * requestRingtonePermission and onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult uses it
     * to resume the ringtone flow.
     */
    private static final int GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they form a separate
     * id space from the request codes above, so sharing the value 2 with a request code does not
     * collide.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_INFO_DIALOG = 3;

    /**
     * Last toolbar swatch colour received in onToolbarSwatchReady, also painted as the music
     * controls background.
     */
    private int                             toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * clear the title.
     */
    private String                          statusText;
    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it can still hold the instance
     * after onStop unbinds; every use checks it for null first.
     */
    private AudioService                    audioService;
    private AudioServiceReceiver            audioStateReceiver;
    /**
     * Bound flag and instance for the audio cache service, set by cacheServiceConnection; when the
     * instance is null, context menu actions fall back to sending intents to the cache service.
     */
    private boolean                         m_bCacheBound;
    private AudioCacheService               m_audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart creates and registers it only when null, and onStop unregisters it
     * and sets it back to null.
     */
    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistReceiver;
    /**
     * A local broadcast manager
     */
    private LocalBroadcastManager           broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask               cacheTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View                            trackInfoView;
    /**
     * Vertical scroll of the track info dialog; restored in onPrepareDialog after layout and reset
     * to 0 for each new showTrackInfo.
     */
    int                                     trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; showTrackInfo fills them, onSaveInstanceState saves
     * them and onPrepareDialog hides any section whose text is null or empty.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only between choosing the info action and
     * showTrackInfo or a cancel, and saved as a Parcelable so a recreated activity knows a fetch
     * was in progress.
     */
    AudioItem                               pendingTrack;
    /**
     * Running info task of whichever kind onPrepareDialog started; cancelled by the progress
     * dialog's cancel listener and by onDestroy.
     */
    MetadataTask                            trackInfoTask;
    /**
     * Compared with a stream uri by isNewBadHtml before a live-stream lookup, and saved and
     * restored with instance state; volatile makes the latest write visible to reads on other
     * threads.
     */
    volatile String                         lastBadHtml;
    /**
     * True when the track resources need expanding into a file-backed playlist; it selects loading
     * over building in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean                         playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready; set only for a
     * fresh launch that did not come from a notification, and consumed by refreshPlaylistAdapter
     * or onServiceConnected, whichever finds both present.
     */
    private boolean                         autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean                         retainingInstance;

    protected RecyclerView                  recyclerView                    = null;
    protected LinearLayoutManager           layoutManager                   = null;
    /**
     * The refresh menu item, or null while the menu does not exist or refresh was removed from it;
     * showRefreshAction expands its action view.
     */
    private MenuItem                        refreshItem;
    // Show the refresh action as soon as the menu is ready
    private boolean                         refreshPending;
    /**
     * Whether the options menu keeps the refresh item at all; set when the playlist is expandable.
     */
    private boolean                         refreshNeeded;
    /**
     * True while the track info dialog is open; cleared by its OK button or a cancel and saved so
     * the state survives recreation.
     */
    boolean                                 showingTrackInfo;
    /**
     * Playlist shown by the list; replaced by the service's copy in onServiceConnected when they
     * match and by the manager's playlist on load and expand broadcasts, so code holding an older
     * object should reread this field.
     */
    private Playlist                        playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController            m_cacheSession;

    /**
     * View references fetched lazily by findViewById; onStop nulls progressBar and trackTitleView
     * so they are looked up again after the next start.
     */
    private SeekBar                         progressBar;
    private TextView                        currentTimeView;
    private TextView                        trackTitleView;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;
    private ImageButton                     stopButton;
    /**
     * -1 means not yet set; onCreate fills it once, and the share code passes it to
     * AppUtils.getAppName.
     */
    int                                     accentColor                 = -1;
    /**
     * Sound-type request code and track index carried across the asynchronous permission and
     * settings steps; -1 in either means nothing is pending, and each path that ends a flow resets
     * both.
     */
    private int                             pendingRequestCode          = -1;
    private int                             pendingTrackIndex           = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode                      playbackMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen
     * instead of stacking another.
     */
    private Toast                           toast = null;
    /**
     * Tint for play, pause, stop and the title and time texts until applyToolbarColor replaces it.
     */
    private int                             themeColor = 0xdfffffff;
    private int                             toolbarSwatchColor = 0xdfffffff;

    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding marks a bindService
     * call already made, so onStart does not bind twice and onStop knows to unbind even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability switches checked both when the context menu is built and when its items are
     * chosen; false omits the matching entries.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Next visibility blinkTask applies to the time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo relies
     * on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once
     * service and playlist are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once a bind from onStart or playTrackAt completes; it adopts or
        // supplies a playlist and then fulfils any pending auto-play.
        @Override
        public final void onServiceConnected (ComponentName a_name, IBinder a_service)
        {
            // The binder hands over the service object itself, so calls below go straight to it;
            // audioService is checked for null before the playlist work.
            audioService    = (AudioService) ((ServiceBinder) a_service).serviceRef.get ();
            serviceBound    = true;

            // The UI is synced against the activity's current playlist first; if the service holds
            // another playlist this does nothing.
            syncPlaybackUi ();

            // Blink the time if the service is paused on this playlist
            if (audioService != null &&
                isPlayingThisPlaylist () &&
                (audioService.getState () == AudioService.PlaybackState.Paused))
            {
                // A service already paused on this playlist gets the blinking time, the same cue
                // the Paused broadcast gives.
                if (blinkTimer != null)
                {
                    blinkTimer.start ();
                }
            }

            if (playlist != null &&
                audioService != null)
            {
                Playlist service_playlist   = audioService.getPlaylist ();
                // A service with no tracks simply takes this playlist; autoplay is switched off so
                // the service does not start on its own.
                if (service_playlist == null || service_playlist.size () == 0)
                {
                    // Set up the audio service to handle this playlist
                    audioService.setPlaylist (playlist);
                    // Every hand-off of a playlist to the service sets playerType to 3, the same
                    // value this activity puts in the PLAYER_TYPE extras.
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);
                }
                else if (playlist.matches (service_playlist))
                {
                    // Just replace the playlist so we don't mess up the state,
                    // current track, etc.
                    playlist                = service_playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);

                    // The list is pointed at the service's object too, so row states follow the
                    // service's current index; recyclerView already exists because onCreate set it
                    // up.
                    TrackListAdapter adapter    = (TrackListAdapter) recyclerView.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.setPlaylist (service_playlist);
                    }
                }

                // As in the adapter refresh, auto-play starts only a stopped service, or one
                // paused on another playlist.
                boolean can_auto_play   = audioService.isStopped () ||
                                          audioService.isPaused () &&
                                          !playlist.matches (audioService.getPlaylist ());

                // If a track was requested while the service was down, play it now
                if (autoPlayTrack >= 0)
                {
                    // && binds tighter than ||, so can_auto_play means stopped, or paused on a
                    // different playlist; for example a service paused on this same playlist gives
                    // false and keeps its position instead of jumping to the requested track.
                    if (can_auto_play)
                    {
                        playTrackAt (autoPlayTrack);
                    }
                    // Both requests are cleared even when playback was refused, so a later
                    // reconnect does not replay them; the return skips the first-track auto-play.
                    autoPlayTrack   = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    if (can_auto_play)
                    {
                        // Auto-play of a fresh launch starts from index 0.
                        playTrackAt (0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName a_name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound    = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// On connection the cache service gets its data file selected and CACHE_JSON_FILE
			// loaded before any other call reaches it.
			m_audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
			m_bCacheBound = true;
			m_audioCacheService.setCurrentFile ("audio_cache.dat");
			m_audioCacheService.loadCache (CACHE_JSON_FILE);
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			// Disconnect drops the bound flag and the cache session, but m_audioCacheService keeps
			// its reference.
			m_bCacheBound = false;
			m_cacheSession = null;
		}
    };

    /**
     * Each run flips the time view between visible and invisible, so BlinkTimer running it
     * repeatedly makes the time blink while paused.
     */
    private final Runnable blinkTask = new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility (timeBlinkVisible ?
                                                   View.VISIBLE :
                                                   View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    };

    /**
     * Started on Paused and stopped on Preparing, Playing, Stopped and in onStop, each stop also
     * forcing the time view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (blinkTask);
    /**
     * Copies the service position into the seek bar and time text and reposts itself after 1000 ms
     * only while the service reports playing, so the chain ends on its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int position   = 0;

                if (progressBar != null)
                {
                    position = audioService.getPosition ();

                    // -1 from getPosition means no known position, so the time shows 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress (position);
                        setCurrentTimeText (TimeFormat.format (position));
                    }
                    else
                    {
                        // SeekBar clamps the -1 to its minimum, so the bar shows empty.
                        progressBar.setProgress (position);
                        setCurrentTimeText ("0:00");
                    }

                    if (audioService.isPlaying ())
                    {
                        // Reposting on a view that syncPlaybackUi and onStop clear callbacks from
                        // keeps a single chain alive.
                        progressBar.postDelayed (progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text updates, and the next run is posted on
                    // the time view instead.
                    position    = audioService.getPosition ();
                    if (position != -1)
                    {
                        setCurrentTimeText (TimeFormat.format (position));
                    }
                    else
                    {
                        setCurrentTimeText ("0:00");
                    }
                    if (audioService.isPlaying ())
                    {
                        currentTimeView.postDelayed (progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Return a more or less meaningful description of the specified item
     * @param   a_item                  Item to describe
     * @return  A description
     */
    private String describeItem (AudioItem a_item)
    {
        // Builds "title (album, artist, year)", leaving out missing parts, and appends the uri for
        // a remote item; for example title News, no album, artist KX and year 1999 give "News (KX,
        // 1999)", and a remote uri adds a space plus the uri.
        String  description = "";

        if (a_item != null)
        {
            String  title   = a_item.title;

            if (title != null && title.length () > 0)
            {
                String  album   = a_item.album;
                boolean have_album  = album != null && album.length () > 0;

                String  artist      = a_item.artist;
                boolean have_artist = artist != null && artist.length () > 0;

                String  year    = a_item.year;
                boolean have_year   = year != null && year.length () > 0;

                // Parentheses are added only when at least one detail exists; a bare title stays
                // bare.
                if (have_album || have_artist || have_year)
                {
                    description += title + " (";

                    if (have_album)
                    {
                        description += album;

                        if (have_artist)
                        {
                            description += ", " + artist;
                        }

                        if (have_year)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        if (have_artist)
                        {
                            description += artist;

                            if (have_year)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            // Reached with neither album nor artist, so the year alone must be
                            // present.
                            description += year;
                        }
                    }

                    description +=  ")";
                }
                else
                {
                    description += title;
                }

                if (a_item.isRemote ())
                {
                    // Stream
                    if (description.length () > 0)
                    {
                        description +=  " ";
                    }

                    description +=  a_item.uri;
                }
            }
            else // no title
            {
                // Without a title the uri alone describes the item, and an item with neither
                // leaves the description empty.
                String  location    = a_item.uri;

                if (location != null && location.length () > 0)
                {
                    description += a_item.uri;
                }
            }
        }

        // Even an empty description is passed through the listening_to format, so the result is
        // that format with an empty argument.
        String  track_description   = getString (R.string.listening_to, description);

        return (track_description);
    }

    /**
     * @param   a_request_code          Request code for the requested operation.
     */
    private void requestRingtonePermission (int a_request_code,
                                            int a_track_index)
    {
        // Stored before any asynchronous step so onRequestPermissionsResult and the dialog
        // callbacks know which sound type and track the request was for.
        pendingRequestCode  = a_request_code;
        pendingTrackIndex   = a_track_index;

        // Only external storage write access is checked here; the write-settings permission is
        // handled beforehand by requestWriteSettingsPermission.
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request waits until the user accepts an
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String  message = getString (R.string.file_save_permission_request);

                // Explain why the permission is needed before requesting it
                showConfirmDialog (message,
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public final void onClick (DialogInterface a_dialog,
                                                                  int a_button)
                                       {
                                           switch (a_button)
                                           {
                                               case DialogInterface.BUTTON_POSITIVE:
                                               {
                                                   // Uses pendingRequestCode rather than the parameter,
                                                   // so the answer arrives in
                                                   // onRequestPermissionsResult under the same code.
                                                   ActivityCompat.requestPermissions (Radio110034.this,
                                                                                      new String[]
                                                                                      {
                                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                      },
                                                                                      pendingRequestCode);

                                                   break;
                                               }

                                               case DialogInterface.BUTTON_NEGATIVE:
                                               default:
                                               {
                                                   // Declining ends the flow, so the pending values
                                                   // return to -1.
                                                   pendingRequestCode  = -1;
                                                   pendingTrackIndex   = -1;
                                                   break;
                                               }
                                           }
                                       }
                                   },
                                   new DialogInterface.OnCancelListener()
                                   {
                                       @Override
                                       public final void onCancel (DialogInterface a_dialog)
                                       {
                                           pendingRequestCode  = -1;
                                           pendingTrackIndex   = -1;
                                       }
                                   });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions (this,
                                                   new String[]
                                                   {
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                   },
                                                   a_request_code);
            }
        }
        else
        {
            // Permission already held: the request code picks the RingtoneManager type and the
            // sound is set at once.
            switch (a_request_code)
            {
                case SET_RINGTONE_REQUEST_CODE:
                {
                    // Permission has already been granted so proceed directly
                    setRingtoneFromTrack (a_track_index,
                                          RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                {
                    // Permission has already been granted so proceed directly
                    setRingtoneFromTrack (a_track_index,
                                          RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_SOUND_REQUEST_CODE:
                {
                    // Permission has already been granted so proceed directly
                    setRingtoneFromTrack (a_track_index,
                                          RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared here because the flow finished synchronously.
            pendingRequestCode  = -1;
            pendingTrackIndex   = -1;
        }
    }

    /**
     * Asks the playlist manager service to load AUDIO_PLAYLIST_FILENAME; a_max_age is in
     * milliseconds, so 86400000 is one day, and the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist (long a_max_age)
    {
        Intent  load_playlist   = new Intent ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.action.LOAD",
                                              null,
                                              this,
                                              Radio110034_PlaylistManager.class);

        load_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                                AUDIO_PLAYLIST_FILENAME);
        load_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                a_max_age);
        startService (load_playlist);
    }

    /**
     * Entry point for the info task callbacks: the fetch is over, so trackInfoTask and
     * pendingTrack are cleared first, which also keeps onSaveInstanceState from recording a fetch
     * in progress; the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo (final AudioItem a_item,
                                final StreamInfo a_stream_info)
    {
        trackInfoTask   = null;
        pendingTrack    = null;

        if (handler != null)
        {
            handler.post (new Runnable()
            {
                @Override
                public final void run ()
                {
                    String  shoutcast_info  = "";

                    // The progress dialog is removed rather than dismissed, so the next
                    // GET_INFO_DIALOG is built afresh by onCreateDialog.
                    removeDialog (GET_INFO_DIALOG);

                    // No stream details, either null or the shared empty instance compared by
                    // identity, gives a title-only dialog.
                    if (a_stream_info == null ||
                        (a_stream_info == StreamInfo.empty ()))
                    {
                        trackInfoTitle   = a_item.title;
                        shoutcast_info  = "";
                    }
                    else
                    {
                        String  line_end    = System.getProperty ("line.separator");
                        trackInfoTitle   = a_item.title;

                        String  title_with_song = a_stream_info.getStreamTitle ();

                        // A current song title is appended after a blank line; title KXYZ with
                        // song Song yields KXYZ, two line separators, then Song.
                        if (title_with_song.length () > 0)
                        {
                            trackInfoTitle   += (line_end + line_end +
                                                                    title_with_song);
                        }

                        // One line each for online status (any non-zero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined by the platform line separator.
                        shoutcast_info  += (getString (a_stream_info.status != 0 ?
                                                                    R.string.metadata_status_online :
                                                                    R.string.metadata_status_offline) +
                                                                line_end +
                                            getString (R.string.metadata_current_listeners,
                                                       a_stream_info.currentListeners,
                                                       a_stream_info.uniqueListeners) +
                                                                line_end +
                                            getString (R.string.metadata_peak_listeners,
                                                       a_stream_info.peakListeners) +
                                                                line_end +
                                            getString (R.string.metadata_max_listeners,
                                                       a_stream_info.maxListeners) +
                                                                line_end +
                                            getString (R.string.metadata_bitrate,
                                                       a_stream_info.bitrate));
                    }

                    trackInfoShoutcast  = shoutcast_info;
                    // This path supplies no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist     = "";
                    trackInfoAlbum      = "";
                    trackInfoYear       = "";
                    trackInfoDescription = a_item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY     = 0;

                    showingTrackInfo     = true;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the view only when it is set.
                    showDialog (TRACK_INFO_DIALOG);

                    isNewBadHtml (a_item.uri);
                }
            });
        }
    }

    /**
     * Show a dialog without title
     * @param   a_message           A message.
     */
    private void showConfirmDialog (String a_message,
                                    DialogInterface.OnClickListener a_click_listener,
                                    DialogInterface.OnCancelListener a_cancel_listener)
    {
        // Both buttons share one listener, which tells them apart by the button constant; the
        // cancel listener covers the back key and touches outside.
        new AlertDialog.Builder (this)
            .setMessage (a_message)
            .setPositiveButton (android.R.string.ok, a_click_listener)
            .setNegativeButton (android.R.string.cancel, a_click_listener)
            .setOnCancelListener (a_cancel_listener)
            .create ()
            .show ();
    }

    private void updatePlayControls (boolean a_playing)
    {
        // Play is hidden and pause shown only when a_playing is true and the service holds this
        // playlist; for example playback on another playlist still shows play here.
        boolean is_playing_this_playlist = a_playing &&
                                           isPlayingThisPlaylist ();

        // Buttons are looked up lazily in case this runs before onCreate stored them.
        if (playButton == null)
        {
            playButton = findViewById (R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility (is_playing_this_playlist ?
                                      View.GONE :
                                               View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility (is_playing_this_playlist ?
                                                       View.VISIBLE :
                                                        View.GONE);
        }
    }

    /**
     * @param   a_current_html      Returned HTML
     * @return  true if the HTML is different from the last HTML;
     *          false if it's the same
     */
    private boolean isNewBadHtml (String a_current_html)
    {
        // True when a_current_html is non-null and differs from lastBadHtml, including when
        // lastBadHtml is null; a null argument always gives false.
        boolean is_new = a_current_html != null &&
                         !a_current_html.equals (lastBadHtml);

        return (is_new);
    }

    private void requestWriteSettingsPermission (int a_request_code,
                                                 int a_track_index)
    {
        // Stored for the same reason as in the storage step, so onActivityResult can continue with
        // them after the settings screen returns.
        pendingRequestCode  = a_request_code;
        pendingTrackIndex   = a_track_index;

        String  message = getString (R.string.write_settings_permission_request);

        // Explain why the permission is needed before sending the user to the settings
        showConfirmDialog (message,
                           new DialogInterface.OnClickListener()
                           {
                               @Override
                               public final void onClick (DialogInterface a_dialog,
                                                          int a_button)
                               {
                                   switch (a_button)
                                   {
                                       case DialogInterface.BUTTON_POSITIVE:
                                       {
                                           // Take the user to the settings to let them activate the permission
                                           Intent  intent  = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                           // Opens the write-settings page for this application's
                                           // own package.
                                           intent.setData (Uri.parse ("package:" +
                                                                      "com.fenvanix.northdakotausa"));
                                           // The result arrives in onActivityResult, which checks
                                           // canWriteSettings again before continuing.
                                           startActivityForResult (intent,
                                                                   GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                           break;
                                       }

                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                       {
                                           pendingRequestCode  = -1;
                                           pendingTrackIndex   = -1;
                                           break;
                                       }
                                   }
                               }
                           },
                           new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public final void onCancel (DialogInterface a_dialog)
                               {
                                   pendingRequestCode  = -1;
                                   pendingTrackIndex   = -1;
                               }
                           });
    }

    /**
     * Shuffle mode is set on both playlist objects because the service may hold a different
     * instance than the activity, then stored so getPlaylistMode returns it later.
     */
    private void setPlaylistMode (Playlist.ShuffleMode a_mode,
                                  String a_message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode  = a_mode;
        }

        Playlist    service_playlist  = null;
        if (audioService != null)
        {
            service_playlist    = audioService.getPlaylist ();
        }

        if (service_playlist != null)
        {
            service_playlist.shuffleMode    = a_mode;
        }

        SharedPreferences   prefs   = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor  editor  = prefs.edit ();
            if (editor != null)
            {
                editor.putString (PLAYLIST_MODE_KEY,
                                  a_mode.name ());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit ();
            }
        }

        if (a_message != null && a_message.length () > 0)
        {
            showToast (a_message);
        }
    }

    private void setRepeatMode (Playlist.RepeatMode a_mode,
                                String a_message)
    {
        // The service gets the new repeat mode through its setter, and the activity's playlist
        // object is updated as well.
        if (audioService != null)
        {
            audioService.setRepeatMode (a_mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode   = a_mode;
        }

        SharedPreferences   prefs   = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor  editor  = prefs.edit ();
            if (editor != null)
            {
                editor.putString (REPEAT_MODE_KEY,
                                  a_mode.name ());
                editor.commit ();
            }
        }

        if (a_message != null && a_message.length () > 0)
        {
            showToast (a_message);
        }
    }

    /**
     * True only when a cache service is bound and the file path it derives from a_uri exists on
     * disk; null or empty input gives false.
     */
    private boolean isFileCachedFor (String a_uri)
    {
        boolean is_cached   = false;

        if (m_audioCacheService != null &&
            a_uri != null &&
            a_uri.length () > 0)
        {
            File    file    = new File (m_audioCacheService.getFilePath (a_uri));

            is_cached   = file.exists ();
        }

        return (is_cached);
    }

    /**
     * Bring the given playlist in line with the one the audio service holds and hand it to the service.
     */
    private void syncServicePlaylist (Playlist a_playlist)
    {
        // With no service or no playlist nothing happens; otherwise the service ends up holding
        // a_playlist unless its own playlist differs and does not match.
        if (audioService != null &&
            a_playlist != null)
        {
            Playlist    service_playlist    = audioService.getPlaylist ();

            if (service_playlist != null)
            {
                Playlist.ensureLoaded ();

                // sameAs() is tested against the field. When the service copy differs but
                // matches still holds, the service's current track is carried over, so a
                // reload does not jump playback to another index.
                if (!service_playlist.sameAs (playlist))
                {
                    if (!service_playlist.matches (a_playlist))
                    {
                        // A service playing an unrelated playlist keeps it, and a_playlist is not
                        // handed over.
                        return;
                    }

                    // Keep the track the service is on as the current track
                    int pos = service_playlist.getCurrentIndex ();

                    // If the service's current index is unset or no longer points at its current
                    // item, that item is searched in a_playlist, first as an item and then by uri;
                    // for example a service whose track sits at index 4 of the reloaded list gives
                    // pos 4.
                    if (pos == -1 ||
                        !AudioItem.areSame (service_playlist.getItem (pos), audioService.getCurrentItem ()))
                    {
                        AudioItem   current_item    = audioService.getCurrentItem ();

                        if (current_item != null)
                        {
                            pos = a_playlist.indexOf (current_item);
                            if (pos == -1)
                            {
                                pos = a_playlist.indexOfUri (current_item.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // pos stays -1 when nothing was found, and this check then leaves the current
                    // index unchanged.
                    if (a_playlist.isValidIndex (pos))
                    {
                        a_playlist.setCurrentIndex (pos);
                    }
                }

                // The new playlist inherits the service's playback state, so savePlaybackState
                // records it later.
                a_playlist.playerState    = audioService.getState ();
            }

            audioService.setPlaylist (a_playlist);
            audioService.playerType = 3;
        }
    }

    private void showToast (String a_message)
    {
        // Null or empty messages show nothing.
        if (a_message != null && a_message.length () > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText (a_message);
                toast.show ();
            }
        }
    }

    private void applyToolbarColor (int themeColor)
    {
        // -1 asks for the colour to be resolved from the toolbar theme attribute; any other value
        // is the theme colour itself. If the attribute resolves to 0, the field keeps its previous
        // value.
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor  = this.themeColor  = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, themeId));
            }
        }
        else // this is the theme color
        {
            this.themeColor  = themeColor;
        }

        // The swatch colour defaults to the theme colour and is replaced by the theme's accent
        // colour when the attribute resolves.
        toolbarSwatchColor  = this.themeColor ;
        int themeId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarSwatchColor  = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, themeId), this.themeColor);
        }

        // SRC_IN replaces the icon pixels with the tint while keeping their alpha, so each control
        // takes the theme colour.
        ImageView imageView = findViewById (R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter (this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById (R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter (this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView    text_view   = findViewById (R.id.track_title);
        if (text_view != null)
        {
                text_view.setTextColor (this.themeColor);
        }

        text_view   = findViewById (R.id.time_current);
        if (text_view != null)
        {
            text_view.setTextColor (this.themeColor);
        }

        imageView = findViewById (R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter (this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromTrack (int a_index,
                                       int a_type)
    {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type.
        String  external_state  = Environment.getExternalStorageState ();

        if (Environment.MEDIA_MOUNTED.equals (external_state))
        {
            if (playlist != null)
            {
                AudioItem item              = null;

                // An out-of-range index leaves item null and leads to the could-not-get toast.
                if (playlist.isValidIndex (a_index))
                {
                    item      = playlist.getItem (a_index);
                }

                if (item == null)
                {
                    Toast.makeText (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show ();
                }
                else if (item.type.isLiveStream ())
                {
                    // Live streams cannot become sounds; the toast names the sound type requested.
                    String  type_name_format    = ringtoneTypeName (a_type);
                    Toast.makeText (this,
                                    getString (R.string.unable_to_set_live_stream,
                                               type_name_format),
                                    Toast.LENGTH_LONG).show ();
                }
                else
                {
                    boolean has_telephony   = hasTelephony ();

                    // A device without telephony refuses only the ringtone type; notification and
                    // alarm sounds still go ahead.
                    if (!has_telephony &&
                        a_type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText (this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show ();
                    }
                    else
                    {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent service_intent   = new Intent (this, SetRingtoneService.class);

                        service_intent.putExtra ("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM",
                                                 item);
                        service_intent.putExtra ("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER",
                                                 playlist.folder);
                        service_intent.putExtra ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE",
                                                 a_type);

                        startService (service_intent);
                    }
                }
            }
            else
            {
                Toast.makeText (this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show ();
            }
        }
        else
        {
            Toast.makeText (this,
                            getString (R.string.unable_to_set_no_external_storage,
                                       ringtoneTypeName (a_type)),
                            Toast.LENGTH_LONG).show ();
        }
    }

    private void setCurrentTimeText (String a_str)
    {
        // Lazy lookup; a missing view makes the call a no-op.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText (a_str);
        }
    }

    /**
     * Makes pos the current index, then starts the service's play action for it; the item comes
     * from the adapter, so a pos the adapter cannot resolve, or no bound service, plays nothing.
     */
    private void playTrackAt (int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex (pos);
        }

        TrackListAdapter adapter    = (TrackListAdapter) recyclerView.getAdapter ();
        AudioItem        item       = (adapter != null ?
                                       adapter.getItem (pos) : null);

        if (item != null &&
            audioService != null)
        {
            // The service is given the activity's playlist each time so the index refers to these
            // tracks.
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay (false);

            Intent serviceIntent = new Intent (audioService.getPlayAction (),
                                               null,
                                               this,
                                               audioService.getClass ());
            serviceIntent.putExtra ("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                                    pos);
            startService (serviceIntent);
            // Nulling the reference makes syncPlaybackUi set the title again from the service's
            // now-playing text.
            trackTitleView = null;

            // Bind after starting so the service is running when we connect
            if (!serviceBound)
            {
                // serviceBinding stops onStart from issuing a second bind before this one
                // connects.
                serviceBinding = true;
                bindService (serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound: refresh the display now instead of waiting for a connection
                // callback.
                syncPlaybackUi ();
            }
        }
    }

    private void setTrackTitle (String a_str)
    {
        // statusText is updated even when the view is missing, so it can still be saved and
        // restored.
        statusText     = a_str;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById (R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText (a_str);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers pass only the three handled types.
     */
    private String ringtoneTypeName (int a_type)
    {
        int nameRes = -1;

        switch (a_type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameRes = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameRes = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                nameRes = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException ("Invalid type: " +
                                                    a_type);
            }
        }

        String  type_name   = getString (nameRes);
        return (type_name);
    }

    private static String getEventName ()
    {
        // Lower-casing the literal yields "radio_event".
        return ("Radio".toLowerCase () + "_event");
    }

    /**
     * Update the playlist file from the built-in data resources
     */
    private void expandPlaylist ()
    {
        Intent  expand_playlist   = new Intent ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.action.EXPAND",
                                                null,
                                                getApplicationContext (),
                                                Radio110034_PlaylistManager.class);

        // The initial playlist carries the folder, automatic expand mode, the stored shuffle mode,
        // repeat off and the class name as id; it is handed to the manager before the service
        // starts so the expansion finds it.
        Playlist.PlaylistExpander    expander    = new Playlist.PlaylistExpander (this);

        expander.folder = "Radio110034/radio_playlist_481913_504518_110034";
        expander.expandMode  = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode ();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass ().getName ();

        Radio110034_PlaylistManager.setCurrentPlaylist (expander.build ());

        // The four array resources supply files, titles, descriptions and track types, and
        // SAVE_AFTER_EXPANDING makes the manager write the result to AUDIO_PLAYLIST_FILENAME.
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
                                  R.array.Radio110034_track_files);
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
                                  R.array.Radio110034_track_titles);
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  R.array.Radio110034_track_descriptions);
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  R.array.Radio110034_track_types);
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                                  AUDIO_PLAYLIST_FILENAME);
        expand_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                  true);

        startService (expand_playlist);

        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction ();
    }

    private void refreshPlaylistAdapter ()
    {
        // Before onCreate sets up the recycler there is nothing to refresh.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter () == null)
        {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap its playlist so the adapter and its state survive.
            recyclerView.setAdapter (new TrackListAdapter (this,
                                                           this,
                                                           this,
                                                           playlist,
                                                           R.layout.audio_list_row_radio110034));
        }
        else
        {
            TrackListAdapter    adapter = (TrackListAdapter) recyclerView.getAdapter ();

            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences   preferences = getPreferences (MODE_PRIVATE);

        // A missing saved row defaults to 0, the top of the list.
        if (preferences != null)
        {
            int index   = preferences.getInt (LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition (index);
            }
        }

        if (playlist != null)
        {
            // With no service yet, both auto-play requests stay set for onServiceConnected.
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean playing_this_playlist    = playlist.matches (audioService.getPlaylist ());

                    // Same precedence as in onServiceConnected: stopped, or paused on another
                    // playlist.
                    if (audioService.isStopped () ||
                        audioService.isPaused () &&
                        // The service we re-bound to may have not been playing this playlist
                        !playing_this_playlist)
                    {
                        // Play the selected item
                        playTrackAt (autoPlayTrack);
                    }

                    // The request is dropped whether or not it played.
                    autoPlayTrack   = -1;
                }
                else if (autoPlayPending)
                {
                    boolean playing_this_playlist    = playlist.matches (audioService.getPlaylist ());

                    if (audioService.isStopped () ||
                        audioService.isPaused () &&
                        // The service we re-bound to may have not been playing this playlist
                        !playing_this_playlist)
                    {
                        // Play the first item
                        playTrackAt (0);
                    }
                }

                // Reached only with a service, so both auto-play kinds are settled here.
                autoPlayPending = false;
            }
        }
    }

    /**
     * @return  preferences shared by the audio activities.
     */
    private SharedPreferences getPrefs ()
    {
        // MODE_PRIVATE keeps the file readable only by this application.
        SharedPreferences   preferences = getSharedPreferences (AUDIO_ACTIVITY_PREFS,
                                                                MODE_PRIVATE);
        return (preferences);
    }

    private Playlist.ShuffleMode getPlaylistMode ()
    {
        // Order of preference: the stored name, then the activity's playlist, then the service,
        // then SEQUENTIAL; for example with nothing stored and no playlist yet, a bound service's
        // mode is used.
        Playlist.ShuffleMode    mode    = null;

        SharedPreferences   prefs   = getPrefs ();
        String              saved   = (prefs != null ?
                                       prefs.getString (PLAYLIST_MODE_KEY, null) :
                                       null);
        // valueOf needs the stored string to be an exact constant name, as written by
        // setPlaylistMode.
        if (saved != null)
        {
            mode    = Playlist.ShuffleMode.valueOf (saved);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return (playlist.shuffleMode);
            }

            if (audioService != null)
            {
                return (audioService.getShuffleMode ());
            }

            mode    = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    private void savePlaybackState ()
    {
        // Saved only once the layout manager exists; the first fully visible row is stored, or 0
        // when none is fully visible.
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences   preferences = getPreferences (MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor  editor  = preferences.edit ();

                if (editor != null)
                {
                    editor.putInt (LIST_INDEX_KEY, firstVisibleItem);

                    if (playlist != null)
                    {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString (PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt (CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before a refresh
                    // starts rebuilding the playlist.
                    editor.commit ();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this activity has a playlist, and matches
     * pairs it with the service's playlist. It says nothing about whether audio is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist ()
    {
        Playlist    service_playlist    = (audioService != null ?
                                           audioService.getPlaylist () :
                                           null);
        boolean     playing             = (audioService != null &&
                                           playlist != null &&
                                           playlist.matches (service_playlist));

        return (playing);
    }

    private boolean canWriteSettings ()
    {
        // Before Android M no special permission is needed to change system settings, so the
        // answer is true.
        boolean canWrite    = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite    = Settings.System.canWrite (this);
        }

        return (canWrite);
    }

    private boolean hasTelephony ()
    {
        TelephonyManager    manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; otherwise any phone type
        // except NONE counts.
        boolean             has     = (manager == null ||
                                       manager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);

        return (has);
    }

    /**
     * Show the refresh action, or remember to show it once the menu is ready.
     */
    private void showRefreshAction ()
    {
        // Without a menu item yet the request is remembered, and onCreateOptionsMenu calls this
        // again once the item exists.
        boolean start_pending   = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView (refreshItem);

            start_pending   = false;
        }

        // Start when menu is ready
        refreshPending   = start_pending;
    }

    private void hideRefreshAction ()
    {
        // Also clears a remembered request, so a later menu does not start the indicator.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView (refreshItem);
        }
        refreshPending   = false;
    }

    /**
     * Connect the UI elements to the status of the audio service.
     */
    private void syncPlaybackUi ()
    {
        // Acts only when the service holds this playlist: with a track it shows the title and time
        // and restarts the progress chain if playing, without one it shows 0:00, and in both cases
        // it updates play and pause.
        if (audioService != null)
        {
            if (isPlayingThisPlaylist ())
            {
                if (audioService.hasTrack ())
                {
                    // The title is refreshed only when the view reference is null, which
                    // playTrackAt and onStop arrange by clearing it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle (audioService.getNowPlayingText ());
                    }

                    int currentTime = audioService.getPosition ();

                    if (currentTime != -1)
                    {
                        setCurrentTimeText (TimeFormat.format (currentTime));
                    }
                    else
                    {
                        setCurrentTimeText ("0:00");
                    }

                    if (audioService.isPlaying ())
                    {
                        if (currentTimeView != null)
                        {
                            // Both possible posting views are cleared before the new post, so
                            // repeated syncs keep a single one-second chain.
                            currentTimeView.removeCallbacks (progressUpdater);
                            if (progressBar != null)
                            {
                                progressBar.removeCallbacks (progressUpdater);
                            }
                            currentTimeView.postDelayed (progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText ("0:00");
                }

                updatePlayControls (audioService.isPlaying ());
            }
        }
    }

    /**
     * Save the playlist to JSON.
     */
    private void savePlaylist ()
    {
        Intent  save_playlist   = new Intent ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.action.SAVE",
                                              null,
                                              this,
                                              Radio110034_PlaylistManager.class);

        // The file name travels in the intent while the playlist itself goes through the manager's
        // static current playlist, which must be set before startService.
        save_playlist.putExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME",
                                AUDIO_PLAYLIST_FILENAME);

        Radio110034_PlaylistManager.setCurrentPlaylist (playlist);

        startService (save_playlist);
    }

    @Override
    public final void onItemClick (int pos)
    {
        // Negative positions, such as the list's no-position value, are ignored.
        if (pos < 0)
        {
            return;
        }

        playTrackAt (pos);
        getEventName ();
        getActivityTitleForAnalytics ();
    }

    @Override
    public final void onCreateContextMenu (ContextMenu menu,
                                          int index)
    {
        // Item ids carry the track index and group ids the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share, as read back in onContextItemSelected.
        if (playlist != null &&
            playlist.isValidIndex (index))
        {
            AudioItem   item    = playlist.getItem (index);

            if (item != null)
            {
                menu.setHeaderTitle (item.title);

                menu.add (6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, mirroring the check in
            // setRingtoneFromTrack.
            if (canSetRingtone && hasTelephony ())
            {
                menu.add (1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                menu.add (2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                menu.add (3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add (4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return (getString (R.string.Radio110034_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return ("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        // Parent activity class names come from an array resource.
        return (getResources ().getStringArray (R.array.activity_000_classes));
    }

    @Override
	protected boolean isDetailActivity ()
	{
        return false;
	}

    @Override
    protected boolean isParentReachable ()
    {
        // Reachability is decided by the shared static helper with the "material" argument.
        return (s_parent_activity_helper.isReachable (this,
                                                            "material"));
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            {
                // Back from the settings screen: continue to the storage permission step only if
                // writing is now allowed and a request is pending, otherwise abandon it.
                if (canWriteSettings ())
                {
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    {
                        requestRingtonePermission (pendingRequestCode,
                                                   pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode  = -1;
                    pendingTrackIndex   = -1;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        // super still receives every result, including this one.
        super.onActivityResult (requestCode,
                                resultCode,
                                data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed ();
    }

    @Override
    public void onClick (View a_view)
    {
        if (a_view != null)
        {
            switch (a_view.getId ())
            {
                case R.id.play:
                {
                    // Play gives the service this playlist and asks it to play the current index,
                    // or 0 without a playlist; nothing happens before the service is bound.
                    if (audioService != null)
                    {
                        // Make sure to set up the playlist before starting
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent (audioService.getPlayAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        serviceIntent.putExtra ("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                                                playlist != null ?
                                                playlist.getCurrentIndex () :
                                                0);
                        serviceIntent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYER_TYPE",
                                                3);
                        startService (serviceIntent);

                        getEventName ();
                        getActivityTitleForAnalytics ();
                    }
                    break;
                }

                // Pause and stop act on whichever playlist the service is playing, not only this
                // one.
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent (audioService.getPauseAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent (audioService.getStopAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    // When the service holds this playlist it changes tracks itself; otherwise
                    // only the playlist's current index moves and the list is redrawn to show the
                    // new selection.
                    if (isPlayingThisPlaylist ())
                    {
                        Intent serviceIntent = new Intent (audioService.getPreviousAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous ();

                        RecyclerView.Adapter   adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                    }
                    else
                    {
                        Toast.makeText (this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show ();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingThisPlaylist ())
                    {
                        Intent serviceIntent = new Intent (audioService.getNextAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance (Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter   adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                    }
                    else
                    {
                        Toast.makeText (this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show ();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode   mode   = getPlaylistMode ();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode (Playlist.ShuffleMode.SHUFFLE,
                                         getString (R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL,
                                         getString (R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode starts the cycle from OFF.
                    Playlist.RepeatMode    mode        = (playlist != null && playlist.repeatMode != null ?
                                                          playlist.repeatMode :
                                                          Playlist.RepeatMode.OFF);

                    switch (mode)
                    {
                        case OFF:
                        {
                            // Change to repeat track
                            setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                                           getString (R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            // Change to repeat all tracks
                            setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                                           getString (R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            // Change to repeat no tracks
                            setRepeatMode (Playlist.RepeatMode.OFF,
                                           getString (R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The item id carries the track index (see onCreateContextMenu) and the group id carries
        // the action. An id of -1 means no track.
        final int   id  = item.getItemId ();

        if (id == -1)
        {
            return (super.onContextItemSelected (item));
        }

        int group_id        = item.getGroupId ();

        switch (group_id)
        {
            case 6:
            {
                // Show track info
                if (playlist != null)
                {
                    // getItem receives the track index straight from the item id.
                    AudioItem           track   = playlist.getItem (id);

                    if (track != null)
                    {
                        track.type.isLiveStream ();

                        pendingTrack   = track;

                        // showDialog triggers onPrepareDialog, which starts the fetch for
                        // pendingTrack.
                        showDialog (GET_INFO_DIALOG);
                    }
                }

                break;
            }

            case 1:
            {
                // Set as ringtone
                if (canSetRingtone)
                {
                    // Two steps in order: the write-settings permission, through the settings
                    // screen when missing, then external storage access in
                    // requestRingtonePermission.
                    if (canWriteSettings ())
                    {
                        requestRingtonePermission (SET_RINGTONE_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission (SET_RINGTONE_REQUEST_CODE, id);
                    }
                }

                break;
            }

            case 2:
            {
                // Set as notification sound
                if (canSetNotificationSound)
                {
                    if (canWriteSettings ())
                    {
                        requestRingtonePermission (SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission (SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                }

                break;
            }

            case 3:
            {
                // Set as alarm sound
                if (canSetAlarmSound)
                {
                    if (canWriteSettings ())
                    {
                        requestRingtonePermission (SET_ALARM_SOUND_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission (SET_ALARM_SOUND_REQUEST_CODE, id);
                    }
                }

                break;
            }

            case 4:
            {
                // Share
                if (canShare)
                {
                    Intent intent   = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem (id);

                        if (track != null)
                        {
                            // describeItem wraps even an empty description in the listening_to
                            // format, and the app-name fallback covers a zero-length result.
                            String  message = describeItem (track);

                            if (message.length () == 0)
                            {
                                message = getString (R.string.listening_to, AppUtils.getAppName (this, accentColor));
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent (Intent.ACTION_SEND);
                            intent.setType ("text/plain");
                            intent.putExtra (Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText (this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show ();
                        }
                    }
                    else
                    {
                        Toast.makeText (this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show ();
                    }

                    if (intent != null)
                    {
                        startActivity (intent);
                    }
                }

                break;
            }

            case 11:
            {
                // Download and play immediately on complete
                if (playlist != null)
                {
                    AudioItem   track       = playlist.getItem (id);

                    // Only downloadable, non-live tracks can be fetched ahead of playback.
                    if (track != null &&
                        track.isDownloadable () &&
                        !track.type.isLiveStream ())
                    {
                        // A fresh request code per PendingIntent keeps it distinct from earlier
                        // ones, since intents that differ only in extras would otherwise resolve
                        // to the same PendingIntent.
                        int         request_id      = IdGenerator.next ();
                        Playlist    track_playlist  = playlist;
                        String      title           = track.title;

                        Intent  play_intent = new Intent ("com.fenvanix.northdakotausa.audio.action.PLAY",
                                                          null,
                                                          this,
                                                          AudioService.class);
                        // The play intent carries the index, player type, playlist id, the
                        // manager's action prefix and the title, so the audio service can play the
                        // track without this activity.
                        play_intent.putExtra ("com.fenvanix.northdakotausa.extra.TRACK_INDEX",
                                              id);
                        play_intent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYER_TYPE",
                                              3);
                        if (track_playlist != null)
                        {
                            play_intent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYLIST_ID",
                                                  track_playlist.id);
                        }
                        play_intent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
                                              Radio110034_PlaylistManager.getActionPrefix ());
                        if (title != null && !title.isEmpty ())
                        {
                            play_intent.putExtra ("com.fenvanix.northdakotausa.extra.TITLE",
                                                  title);
                        }

                        // A pending load intent goes along so the receiver of the play intent can
                        // have the playlist file loaded.
                        Intent  load_intent = Radio110034_PlaylistManager.createLoadIntent (this,
                                                                                            AUDIO_PLAYLIST_FILENAME);
                        play_intent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
                                              PendingIntent.getService (this, IdGenerator.next (), load_intent, 0));

                        PendingIntent   play    = PendingIntent.getService (this, request_id, play_intent, 0);

                        // Without a PendingIntent the download would have nothing to trigger, so a
                        // toast reports it and the menu event still counts as handled.
                        if (play == null)
                        {
                            Toast.makeText (this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show ();
                            return (true);
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes as an intent with AUTOPLAY set and the PendingIntent attached.
                        if (m_audioCacheService != null)
                        {
                            m_audioCacheService.startDownload (track.uri, false, true, play);
                        }
                        else
                        {
                            Intent  intent  = new Intent ("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext (),
                                                            AudioCacheService.class);
                            intent.putExtra ("com.fenvanix.northdakotausa.extra.FROM_URI",
                                                track.uri);
                            intent.putExtra ("com.fenvanix.northdakotausa.extra.AUTOPLAY",
                                                true);
                            intent.putExtra ("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT",
                                                play);
                            startService (intent);
                        }

                        getEventName ();
                        getActivityTitleForAnalytics ();
                    }
                }

                break;
            }

            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem   track       = playlist.getItem (id);

                    if (track != null &&
                        track.isDownloadable () &&
                        !track.type.isLiveStream ())
                    {
                        // Download without playing, directly when bound and through an intent with
                        // AUTOPLAY false otherwise.
                        if (m_audioCacheService != null)
                        {
                            m_audioCacheService.download (track.uri);
                        }
                        else
                        {
                            Intent  intent  = new Intent ("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext (),
                                                            AudioCacheService.class);

                            intent.putExtra ("com.fenvanix.northdakotausa.extra.FROM_URI",
                                                track.uri);
                            intent.putExtra ("com.fenvanix.northdakotausa.extra.AUTOPLAY",
                                                false);
                            startService (intent);
                        }
                    }
                }

                break;
            }

            case 13:
            {
                // Cancel
                if (playlist != null &&
                    m_audioCacheService != null)
                {
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    AudioItem   track    = playlist.getItem (id);

                    if (track != null)
                    {
                        m_audioCacheService.cancelDownload (track.uri);
                    }
                }

                break;
            }

            // Both group ids make the chosen track current and start it.
            case 14:
            case 15:
            {
                // Set the selected item as the current selection and start playing
                playTrackAt (id);

                getEventName ();
                getActivityTitleForAnalytics ();
                break;
            }

            case 16:
            {
                // Pause the selected song if it's currently playing
                if (audioService != null &&
                    playlist != null)
                {
                    // Pause acts only when the service holds this playlist and the chosen index is
                    // its current one.
                    Playlist    service_playlist    = audioService.getPlaylist ();
                    boolean     playing_this_item   = (playlist.matches (service_playlist) &&
                                                        playlist.isCurrentIndex (id));

                    if (playing_this_item)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay (false);
                        Intent serviceIntent = new Intent (audioService.getPauseAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                }

                break;
            }

            case 17:
            {
                // Stop the selected song if it's currently playing
                if (audioService != null &&
                    playlist != null)
                {
                    // Stop uses the same test as pause, so it never stops a different track.
                    Playlist    service_playlist    = audioService.getPlaylist ();
                    boolean     playing_this_item   = (playlist.matches (service_playlist) &&
                                                        playlist.isCurrentIndex (id));

                    if (playing_this_item)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay (false);
                        Intent serviceIntent = new Intent (audioService.getStopAction (),
                                                           null,
                                                           this,
                                                           audioService.getClass ());
                        startService (serviceIntent);
                    }
                }

                break;
            }

            case 18:
            {
                // Reset the stored progress of the selected item
                if (audioService != null &&
                    playlist != null)
                {
                    // Progress is reset to 0 through the cache service; playback is stopped first
                    // when the item is the one playing, and the list is redrawn if anything
                    // changed.
                    boolean     changed             = false;
                    Playlist    service_playlist    = audioService.getPlaylist ();
                    boolean     playing_this_item   = (playlist.matches (service_playlist) &&
                                                        playlist.isCurrentIndex (id));

                    if (playing_this_item)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay (false);
                        audioService.stopPlayback ();

                        if (m_audioCacheService != null)
                        {
                            m_audioCacheService.setProgress (playlist.getUri (id), 0);
                        }

                        changed  = true;
                    }
                    else if (m_audioCacheService != null)
                    {
                        m_audioCacheService.setProgress (playlist.getUri (id), 0);
                        changed  = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter   adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                    }
                }

                break;
            }

            case 19:
            {
                // Remove the selected item from the cache
                if (playlist != null)
                {
                    AudioItem   track       = playlist.getItem (id);

                    if (track != null)
                    {
                        // Deletion goes to the bound service, or as a DELETE intent to the cache
                        // service otherwise.
                        if (m_audioCacheService != null)
                        {
                            m_audioCacheService.deleteCachedFile (track.uri);
                        }
                        else
                        {
                            Intent  intent  = new Intent ("com.fenvanix.northdakotausa.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext (),
                                                            AudioCacheService.class);

                            intent.putExtra ("com.fenvanix.northdakotausa.extra.FROM_URI",
                                                track.uri);
                            startService (intent);
                        }
                    }
                }

                break;
            }

            default:
            {
                // Groups not handled here go to the superclass.
                return (super.onContextItemSelected (item));
            }
        }

        // Every handled group reports the event consumed.
        return (true);
    }

    /**
     * Builds the controls and the list, restores saved state, decides on auto-play and starts
     * loading or building the playlist, then sets the volume stream, the ad, the rotation and the
     * colours.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Local broadcasts reach only receivers inside this application; onStart registers the
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Radio110034_activity_title);

        // Fetch the stub and inflate the controls
        ViewStub stub = findViewById (R.id.music_controls);

        if (stub != null)
        {
            // The stub is replaced by the radio control layout, and a null result from inflate
            // hides it.
            stub.setLayoutResource (R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId (View.NO_ID);
            if (stub.inflate () == null)
            {
                stub.setVisibility (View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById (R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener (this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener (this);
        }

        if (stopButton == null)
        {
            stopButton = findViewById (R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView    = findViewById (R.id.recycler);
        // setHasFixedSize tells the recycler that adapter changes do not alter its own size,
        // sparing relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameRes (this);
        }

        boolean show_track_info = false;
        if (savedInstanceState != null)
        {
            // Restores whether the info dialog was open, the last compared uri and the dialog
            // texts saved in onSaveInstanceState.
            showingTrackInfo     = savedInstanceState.getBoolean (SHOWING_TRACK_INFO_KEY);

            lastBadHtml         = savedInstanceState.getString (LAST_BAD_7_HTML_KEY);

            // And keep track of getting track info
            pendingTrack       = savedInstanceState.getParcelable (GETTING_TRACK_INFO_KEY);
            // A saved pending track means a fetch was running when the activity went away.
            show_track_info     = pendingTrack != null;

            trackInfoTitle       = savedInstanceState.getString (TRACK_INFO_TITLE_KEY);
            trackInfoAlbum       = savedInstanceState.getString (TRACK_INFO_ALBUM_KEY);
            trackInfoArtist     = savedInstanceState.getString (TRACK_INFO_ARTIST_KEY);
            trackInfoYear        = savedInstanceState.getString (TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast  = savedInstanceState.getString (TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString (TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY     = savedInstanceState.getInt (TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText     = savedInstanceState.getString (STATUS_TEXT_KEY);

            // Set the title now in case the status string was saved
            if (statusText != null)
            {
                // The saved status text is shown right away rather than waiting for the service.
                setTrackTitle (statusText);
            }

            refreshPending   = savedInstanceState.getBoolean (START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded    = savedInstanceState.getBoolean (NEED_REFRESH_ACTION_KEY);
            playlistExpandable   = savedInstanceState.getBoolean (PLAYLIST_EXPANDABLE_KEY);
        }

        boolean from_notification = false;
        Intent  intent  = getIntent ();
        if (intent != null)
        {
            // Extras from the launching intent: AutoPlayTrack names a track to start, and
            // fromNotification suppresses the first-track auto-play.
            autoPlayTrack    = intent.getIntExtra ("AutoPlayTrack",
                                                   -1);
            from_notification = intent.getBooleanExtra ("fromNotification",
                                                        false);
        }

        // don't play from the activity on rotate
        autoPlayPending  = savedInstanceState == null &&
                            !from_notification;

        // While the manager is already busy no new request is sent; its broadcast will deliver the
        // playlist, and a running expansion shows the refresh indicator.
        if (Radio110034_PlaylistManager.isLoadingOrExpanding (this))
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these; after recreation the saved values are kept.
                playlistExpandable   = Playlist.isExpandable (this,
                                                              R.array.Radio110034_track_types,
                                                              R.array.Radio110034_track_files);
                refreshNeeded    = playlistExpandable;
            }

            if (Radio110034_PlaylistManager.isExpanding (this))
            {
                showRefreshAction ();
            }
        }
        else
        {
            playlistExpandable   = Playlist.isExpandable (this,
                                                          R.array.Radio110034_track_types,
                                                          R.array.Radio110034_track_files);
            if (playlistExpandable)
            {
                refreshNeeded    = true;
                // The max age is 0 when track info was showing or being fetched, and one day
                // otherwise.
                loadPlaylist (!showingTrackInfo && !show_track_info ? 86400000L : 0L);
            }
            else
            {
                // Just load the playlist from resources
                Playlist.PlaylistExpander    expander    = new Playlist.PlaylistExpander (this);

                expander.folder = "Radio110034/radio_playlist_481913_504518_110034";
                // A non-expandable playlist is built directly from the array resources with the
                // same settings expandPlaylist uses, and the list is filled at once without
                // waiting for a broadcast.
                Playlist.PlaylistExpander    filled      = expander.fromResources (this,
                                                                      R.array.Radio110034_track_files,
                                                                      R.array.Radio110034_track_titles,
                                                                      R.array.Radio110034_track_descriptions,
                                                                      R.array.Radio110034_track_types);
                filled.expandMode  = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode ();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = this.getClass ().getName ();
                playlist = filled.build ();

                refreshPlaylistAdapter ();
            }
        }

        // Volume buttons adjust music volume
        this.setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout container.
        LinearLayout ll = findViewById (R.id.contentAdLayout);
        AdManager.loadAd (this, ll);

        WindowManager mgr   = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        // Rotation is recorded only when a display is available.
        Display display   = mgr.getDefaultDisplay ();

        if (display != null)
        {
            rotation    = display.getRotation ();
        }

        // -1 makes applyToolbarColor resolve the colour from the toolbar theme.
        applyToolbarColor (-1);
    }

    /**
     * Creates each managed dialog once per id; showDialog reuses the cached instance until
     * removeDialog drops it, while onPrepareDialog runs on every showing.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog  dialog  = null;

        switch (id)
        {
            case (TRACK_INFO_DIALOG):
            {
                LayoutInflater  inflater    = LayoutInflater.from (this);

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView   = inflater.inflate (R.layout.audio_track_info,
                                                    null);

                dialog  = new AlertDialog.Builder (this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok,
                                     new DialogInterface.OnClickListener()
                                     {
                                        @Override
                                        public final void onClick (DialogInterface a_d,
                                                                   int a_button)
                                        {
                                            // Closing by OK or cancel clears showingTrackInfo, so
                                            // a later save and onPrepareDialog treat the dialog as
                                            // closed.
                                            showingTrackInfo     = false;
                                        }
                                     })
                    .setOnCancelListener (new DialogInterface.OnCancelListener()
                        {
                                    @Override
                                    public final void onCancel (DialogInterface a_d)
                                    {
                                        showingTrackInfo     = false;
                                    }
                                   })
                    .create ();

                break;
            }

            case (GET_INFO_DIALOG):
            {
                ProgressDialog m_ProgressDialog = new ProgressDialog (this);
                m_ProgressDialog.setMessage (getString (R.string.getting_track_info));
                m_ProgressDialog.setIndeterminate (true);
                // Cancelling the progress dialog cancels the running info task and removes the
                // dialog; with no task running the dialog simply closes.
                m_ProgressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public final void onCancel (DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel (true);
                            trackInfoTask  = null;
                            pendingTrack   = null;

                            removeDialog (GET_INFO_DIALOG);
                        }
                    }
                });

                dialog  = m_ProgressDialog;

                break;
            }

            default:
            {
                // Unknown ids go to the superclass.
                dialog  = super.onCreateDialog (id);
                break;
            }
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater    menuInflater    = getMenuInflater();

        int         menu_resource   = R.menu.radio_list_options_menu;
        menuInflater.inflate (menu_resource, menu);

        // The share item is pinned to the bar with its icon when sharing is enabled, otherwise
        // removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }

        // The refresh item stays only when needed, and a refresh requested before the menu existed
        // is started now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem (R.id.refresh);

            if (refreshPending)
            {
                showRefreshAction ();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        boolean superCreateOptionsMenu  = super.onCreateOptionsMenu(menuInflater, menu, false);

        return (superCreateOptionsMenu);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        // After the superclass runs, the content ad is requested again.
        super.onDelayedAdLoad ();

        LinearLayout ll = findViewById (R.id.contentAdLayout);
        AdManager.loadAd (this, ll);
    }

    @Override
    protected void onDestroy ()
    {
        // An info fetch still running is cancelled so its callback does not reach this finished
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel (true);
            trackInfoTask  = null;
        }

        pendingTrack   = null;

        // The service reference is dropped last, after the fetch state.
        audioService    = null;

        super.onDestroy ();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean has_action  = false;    // assume no menu action
        // has_action stays false for items handled here that return no result, so the superclass
        // receives them afterwards.
        int     id          = item.getItemId ();

        switch (id)
        {
            // Going to the current track only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText (this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show ();
                has_action = true;
                break;
            }

            case R.id.share:
            {
                // Start share activity
                String  message = "";

                // The message prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the uri of a remote current item; without a service track it
                // describes the playlist's current item. For example text Morning Show on a remote
                // item gives the listening_to text, a space and the uri.
                if (audioService != null &&
                    audioService.hasTrack ())
                {
                    String  title   = audioService.getNowPlayingText ();

                    if (title != null &&
                        title.length () > 0 &&
                        !title.equals (getString (R.string.no_track)))
                    {
                        message = getString (R.string.listening_to, title);
                    }

                    AudioItem   track   = audioService.getCurrentItem ();

                    if (track != null)
                    {
                        if (track.isRemote ())
                        {
                            if (message.length () > 0)
                            {
                                message += " ";
                            }

                            message += track.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex () != -1)
                    {
                        message = describeItem (playlist.getCurrentItem ());
                    }
                }

                // Nothing to describe: the message names the app instead.
                if (message.length () == 0)
                {
                    message = getString (R.string.listening_to, AppUtils.getAppName (this, accentColor));
                }

                Intent intent   = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT, message);

                startActivity (intent);

                has_action  = true;

                break;
            }

            // The shuffle items leave has_action false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL,
                                 null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE,
                                 null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the item passes to the superclass.
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF,
                                   null);
                    has_action    = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                                   null);
                    has_action    = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                                   null);
                    has_action    = true;
                }

                break;
            }

            case R.id.refresh:
            {
                // Save the audio playback state
                savePlaybackState ();

                // Rebuild the playlist from the resources
                expandPlaylist ();

                getEventName ();
                getActivityTitleForAnalytics ();

                has_action  = true;

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop acts on whichever playlist the service is playing.
                    Intent serviceIntent = new Intent (audioService.getStopAction (),
                                                       null,
                                                       this,
                                                       audioService.getClass ());
                    startService (serviceIntent);
                }
                has_action = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!has_action)
        {
        has_action  = super.onOptionsItemSelected (item);
        }

        return (has_action);
    }

    @Override
    protected void onPause ()
    {
        super.onPause ();

        // Save the current list position for restart
        savePlaybackState ();

        // Cleared here, so it is true only between onRetainCustomNonConfigurationInstance and the
        // next pause.
        retainingInstance   = false;
    }

    /**
     * Runs before every showing: it fills the track info view from the trackInfo fields and, for
     * GET_INFO_DIALOG, starts fetching details for pendingTrack.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);

        switch (id)
        {
            case (TRACK_INFO_DIALOG):
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text_view  = ((TextView)trackInfoView.findViewById (R.id.title_text));

                    if (text_view != null)
                    {
                        // An empty title falls back to the track_has_no_title text.
                        String  title   = (trackInfoTitle != null &&
                                           trackInfoTitle.length () > 0 ?
                                                                trackInfoTitle :
                                                                getString (R.string.track_has_no_title));
                        text_view.setText (title);
                    }

                    View    heading   = trackInfoView.findViewById (R.id.artist_heading);
                    View    line      = trackInfoView.findViewById (R.id.artist_line);
                    text_view   = ((TextView)trackInfoView.findViewById (R.id.artist_text));

                    // Artist, album, year, stream and description each have a heading, a divider
                    // line and a text, all shown when the text is non-empty and all hidden
                    // otherwise.
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length () > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }

                        if (text_view != null)
                        {
                            text_view.setText (trackInfoArtist);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }

                        if (text_view != null)
                        {
                            text_view.setVisibility (View.GONE);
                        }
                    }

                    heading    = trackInfoView.findViewById (R.id.album_heading);
                    line       = trackInfoView.findViewById (R.id.album_line);
                    text_view   = ((TextView)trackInfoView.findViewById (R.id.album_text));

                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length () > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }

                        if (text_view != null)
                        {
                            text_view.setText (trackInfoAlbum);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }

                        if (text_view != null)
                        {
                            text_view.setVisibility (View.GONE);
                        }
                    }

                    heading    = trackInfoView.findViewById (R.id.year_heading);
                    line       = trackInfoView.findViewById (R.id.year_line);
                    text_view   = ((TextView)trackInfoView.findViewById (R.id.year_text));

                    if (trackInfoYear != null &&
                        trackInfoYear.length () > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }

                        if (text_view != null)
                        {
                            text_view.setText (trackInfoYear);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }

                        if (text_view != null)
                        {
                            text_view.setVisibility (View.GONE);
                        }
                    }

                    heading    = trackInfoView.findViewById (R.id.shoutcast_heading);
                    line       = trackInfoView.findViewById (R.id.shoutcast_line);
                    text_view   = ((TextView)trackInfoView.findViewById (R.id.shoutcast_text));

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length () > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }

                        if (text_view != null)
                        {
                            text_view.setText (trackInfoShoutcast);
                            text_view.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }

                        if (text_view != null)
                        {
                            text_view.setVisibility (View.GONE);
                        }
                    }

                    heading    = trackInfoView.findViewById (R.id.description_heading);
                    line       = trackInfoView.findViewById (R.id.description_line);
                    text_view   = ((TextView)trackInfoView.findViewById (R.id.description_text));

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length () > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }

                        if (text_view != null)
                        {
                            text_view.setText (trackInfoDescription);
                            text_view.setVisibility (View.VISIBLE);

                            // Scroll the view to the saved Y position
                            final ScrollView    scrollView  = trackInfoView.findViewById (R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll applies after the view has laid out its new
                                // text; trackInfoScrollY is read when the runnable runs.
                                scrollView.post (new Runnable()
                                                 {
                                                     @Override
                                                     public final void run()
                                                     {
                                                         scrollView.scrollTo (0,
                                                                              trackInfoScrollY);
                                                     }
                                                 });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }

                        if (text_view != null)
                        {
                            text_view.setVisibility (View.GONE);
                        }
                    }
                }

                break;
            }

            case (GET_INFO_DIALOG):
            {
                // Each fetch path ends in showTrackInfo or a posted runnable, which close the
                // progress dialog.
                final AudioItem   track    = pendingTrack;

                if (track != null)
                {
                    if (track.type.isLiveStream ())
                    {
                        // A live stream whose uri differs from lastBadHtml gets a StreamInfoTask;
                        // otherwise the dialog shows at once with empty stream info.
                        if (isNewBadHtml (track.uri))
                        {
                            pendingTrack   = track;

                            StreamInfoTask.Listener callback    = new Radio110034StreamListener (this, track);

                            StreamInfoTask  task    = new StreamInfoTask(callback);

                            trackInfoTask   = task;
                            task.execute (new String[] { track.uri });
                        }
                        else
                        {
                            showTrackInfo (track,
                                           StreamInfo.empty ());
                        }
                    }
                    else
                    {
                        // Non-live tracks use an asset task for bundled files and a remote task
                        // otherwise, both reporting through the same callback.
                        pendingTrack   = track;

                        TrackInfoCallback   callback    = new Radio110034TrackInfoCallback (this, track);

                        if (track.isAsset ())
                        {
                            AssetInfoTask   task    = new AssetInfoTask(callback);

                            trackInfoTask   = task;

                            try
                            {
                                String  file_path   = track.uri;
                                // Asset paths are relative to the playlist folder when there is
                                // one: folder "radio" and uri "a.mp3" open "radio/a.mp3". Before
                                // the playlist is loaded, the expander's folder is used.
                                String  folder_name = (playlist != null ?
                                                       playlist.folder :
                                                       "Radio110034/radio_playlist_481913_504518_110034");

                                if (folder_name != null &&
                                    !"".equals (folder_name))
                                {
                                    file_path = folder_name + "/" + file_path;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, such as a compressed asset.
                                AssetFileDescriptor fd  = getAssets ().openFd (file_path);

                                task.execute (new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException a_e)
                            {
                                // The failure path clears the fetch state and posts a runnable
                                // built with the track, so the progress dialog does not stay up.
                                a_e.printStackTrace ();

                                trackInfoTask   = null;
                                pendingTrack   = null;

                                if (handler != null)
                                {
                                    handler.post (new Radio110034ShowTrackInfoTask (this, track));
                                }
                            }
                        }
                        else
                        {
                            // Remote tracks are fetched by uri in the background.
                            RemoteInfoTask  task    = new RemoteInfoTask(callback);

                            trackInfoTask   = task;
                            task.execute (new String[] { track.uri });
                        }
                    }
                }
                else
                {
                    // With no track the progress dialog is dismissed at once and the failure is
                    // reported, also through a posted runnable.
                    if (handler != null)
                    {
                        handler.post (new Radio110034ErrorTask (this));
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        final boolean prepareOptionsMenu   = super.onPrepareOptionsMenu (menu);

        return (prepareOptionsMenu);
    }

    @Override
    public void onRequestPermissionsResult (int       requestCode,
                                            String[]  permissions,
                                            int[]     grantResults)
    {
        // The request code names the sound type; on a grant the track stored in pendingTrackIndex
        // is set as that sound, and unknown codes go to the superclass.
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack (pendingTrackIndex,
                                          RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack (pendingTrackIndex,
                                          RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_SOUND_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack (pendingTrackIndex,
                                          RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult (requestCode,
                                                  permissions,
                                                  grantResults);
                break;
            }
        }

        // Reset the program state
        pendingRequestCode   = -1;
        pendingTrackIndex    = -1;
    }

    @Override
    protected void onRestart ()
    {
        super.onRestart ();

        // Only an expandable playlist is refreshed: an EXPANDED status expands it again and a
        // SAVED one reloads the file with a one-day max age.
        if (playlistExpandable)
        {
            // Ads are refreshed under the same condition.
            AdManager.refresh ();

            PlaylistStatus  status  = Radio110034_PlaylistManager.readStatus (this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist ();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist (86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks the instance as retained across the configuration change; onPause clears the mark
        // again.
        retainingInstance   = true;

        return (super.onRetainCustomNonConfigurationInstance ());
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);

        // Keep track of getting track info
        if (pendingTrack != null)
        {
            // Written only when non-null, so onCreate reads null and sees no fetch in progress.
            outState.putParcelable (GETTING_TRACK_INFO_KEY,
                                    pendingTrack);
        }

        // last bad html
        outState.putString (LAST_BAD_7_HTML_KEY,
                            lastBadHtml);

        // tracking info is displayed
        outState.putBoolean (SHOWING_TRACK_INFO_KEY,
                             showingTrackInfo);

        // scroll Y position
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            // The scroll position is read live from the open dialog; when the dialog is closed no
            // scroll entry is written and onCreate falls back to 0.
            View    scrollview   = trackInfoView.findViewById (R.id.scrollview);

            if (scrollview != null)
            {
                trackInfoScrollY     = scrollview.getScrollY ();
                outState.putInt (TRACK_INFO_SCROLL_Y_KEY,
                                 trackInfoScrollY);
            }
        }

        // track info strings
        outState.putString (TRACK_INFO_TITLE_KEY,
                            trackInfoTitle);
        outState.putString (TRACK_INFO_ALBUM_KEY,
                            trackInfoAlbum);
        outState.putString (TRACK_INFO_ARTIST_KEY,
                            trackInfoArtist);
        outState.putString (TRACK_INFO_YEAR_KEY,
                            trackInfoYear);
        outState.putString (TRACK_INFO_SHOUTCAST_KEY,
                            trackInfoShoutcast);
        outState.putString (TRACK_INFO_DESCRIPTION_KEY,
                            trackInfoDescription);

        // progress refresh
        outState.putBoolean (START_PROGRESS_WHEN_ACTION_READY_KEY,
                             refreshPending);
        outState.putBoolean (NEED_REFRESH_ACTION_KEY,
                             refreshNeeded);

        outState.putBoolean (PLAYLIST_EXPANDABLE_KEY,
                             playlistExpandable);

        // Status text
        outState.putString (STATUS_TEXT_KEY,
                            statusText);
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();

        // The player mode is reread on every start so preference changes take effect.
        playbackMode = PodcastPreferences.getPlayerMode (this);

        // serviceBinding blocks a second bind while one is in flight. onStop resets both flags
        // after unbinding.
        if (!serviceBound &&
            !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent names the START action and the player type; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent  service_intent  = new Intent ("com.fenvanix.northdakotausa.audio.action.START",
                                                  null,
                                                  this,
                                                  AudioService.class);
            // Type of media player
            service_intent.putExtra ("com.fenvanix.northdakotausa.extra.PLAYER_TYPE",
                                     3);

            bindService (service_intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts; CATEGORY_DEFAULT is added to each filter.
            IntentFilter    intentFilter    = new IntentFilter ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");

            // Also report when text changes, errors occur, track/position changes
            intentFilter.addAction ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioStateReceiver   = new AudioServiceReceiver ();
            if (audioStateReceiver != null)
            {
                broadcastManager.registerReceiver (audioStateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Ringtone results and errors from SetRingtoneService.
            IntentFilter    intentFilter    = new IntentFilter ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");

            // Also report errors
            intentFilter.addAction ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver   = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Every playlist manager outcome for this playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter    intentFilter    = new IntentFilter ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver   = new PlaylistManagerReceiver ();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver (playlistReceiver, intentFilter);
            }
        }

        // Takes effect only if the service is already bound; otherwise onServiceConnected does the
        // same work.
        syncPlaybackUi ();
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable &&
            !Radio110034_PlaylistManager.isSavingOrExpanding (this))
        {
            savePlaylist ();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel (true);
            cacheTask   = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService (playerConnection);
            serviceBound    = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null)
        {
            broadcastManager.unregisterReceiver (audioStateReceiver);
            audioStateReceiver   = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver   = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver   = null;
        }

        // The progress updater and the blink are halted here; the next start rebinds the
        // service, which resumes them when playing or paused.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks (progressUpdater);
        }
        if (progressBar != null)
        {
            progressBar.removeCallbacks (progressUpdater);
        }
        // The blink is stopped with the time left visible.
        if (blinkTimer != null &&
            currentTimeView != null)
        {
            blinkTimer.stop ();
            currentTimeView.setVisibility (View.VISIBLE);
        }

        // Nulling these forces fresh lookups and a title refresh after the next start.
        trackTitleView = null;
        progressBar = null;

        // The indicator is hidden and any remembered request dropped.
        hideRefreshAction ();
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int primaryColor)
    {
        // -1 means no swatch, and the controls keep their background.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout    layout   = this.findViewById (R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor (toolbarColor);
            }
        }

        // primaryColor is passed as the theme colour, so a -1 resolves it from the theme instead.
        applyToolbarColor (primaryColor);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void setContentView ()
    {
        // Every screen of this activity uses the audio_main layout.
        setContentView (R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context a_context,
                               Intent a_intent)
        {
            String  action  = a_intent.getAction ();
        }
    }

    /**
     * Update the playlist when the playlist manager reports a change
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context a_context,
                               Intent a_intent)
        {
            String  action  = a_intent.getAction ();

            // On PLAYLIST_LOADED the manager's current playlist replaces the field with repeat off
            // and the stored shuffle mode, then it is synced with the service, shown, saved back,
            // handed over and reflected in the controls.
            if ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Hand the new playlist to the service if it has none or the same one
                boolean use_this_playlist   = audioService != null &&
                                              (audioService.getPlaylist () == null ||
                                               audioService.getPlaylist ().matches (playlist));
                // use_this_playlist was computed against the previous playlist, before the field
                // is replaced below.
                Playlist.RepeatMode  repeat_mode     = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode    = getPlaylistMode ();
                Playlist    loaded_playlist = Radio110034_PlaylistManager.getCurrentPlaylist ();

                if (loaded_playlist != null)
                {
                    playlist    = loaded_playlist;
                    playlist.repeatMode   = repeat_mode;
                    playlist.shuffleMode    = shuffle_mode;

                    syncServicePlaylist (playlist);

                    refreshPlaylistAdapter ();

                    // Saves the loaded playlist back with the modes just applied.
                    savePlaylist ();

                    if (use_this_playlist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi ();

                    // A service paused on this playlist gets the blinking time.
                    if (audioService != null &&
                        isPlayingThisPlaylist () &&
                        audioService.getState () == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start ();
                        }
                    }
                }
            }
            else if ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // The load did not succeed; rebuild from the resources
                expandPlaylist ();
            }
            else if ("com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same order as the loaded case: the service check uses the previous playlist, and
                // no save follows because the expansion already saved it.
                boolean use_this_playlist   = audioService != null &&
                                              (audioService.getPlaylist () == null ||
                                               audioService.getPlaylist ().matches (playlist));
                Playlist.RepeatMode  repeat_mode     = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode    = getPlaylistMode ();
                Playlist    expanded_playlist  = Radio110034_PlaylistManager.getCurrentPlaylist ();

                if (expanded_playlist != null)
                {
                    playlist    = expanded_playlist;
                    playlist.repeatMode   = repeat_mode;
                    playlist.shuffleMode    = shuffle_mode;

                    syncServicePlaylist (playlist);

                    refreshPlaylistAdapter ();

                    if (use_this_playlist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh for the expansion
                hideRefreshAction ();
            }
            else if (!"com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action) &&
                     "com.fenvanix.northdakotausa.Radio110034.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // Only the ERROR action reaches here; its STATUS extra is a PlaylistStatus name,
                // and an expansion error stops the refresh indicator.
                String  status_string   = a_intent.getStringExtra ("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");

                if (status_string != null)
                {
                    // valueOf requires an exact constant name.
                    PlaylistStatus  status  = PlaylistStatus.valueOf (status_string);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction ();

                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context a_context,
                               Intent a_intent)
        {
        }
    }

    /**
     * Update the controls when the media player changes state
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context a_context,
                               Intent a_intent)
        {
            String  action  = a_intent.getAction ();

            // Broadcasts are ignored unless the service holds this playlist, which filters out
            // those about other playlists.
            if (!isPlayingThisPlaylist ())
            {
                // This is an update for another playlist
                return;
            }

            if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals (action))
            {
                String      state_name      = a_intent.getStringExtra ("com.fenvanix.northdakotausa.extra.STATE");
                a_intent.getIntExtra ("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name.
                AudioService.PlaybackState   state   = AudioService.PlaybackState.valueOf (state_name);

                switch (state)
                {
                    // Preparing shows the new title, the pause button, a steady time and zeroed
                    // progress.
                    case Preparing:
                    {
                        // Synchronize the display
                        if (audioService != null)
                        {
                            setTrackTitle (audioService.getNowPlayingText ());
                        }

                        updatePlayControls (true);

                        if (blinkTimer != null &&
                            currentTimeView != null)
                        {
                            blinkTimer.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // progressBar may have been nulled by onStop, so it is looked up again.
                        if (progressBar == null)
                        {
                            progressBar = findViewById (R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");

                        updatePlayControls (false);

                        // Make the current time view NOT blink
                        if (blinkTimer != null &&
                            currentTimeView != null)
                        {
                            blinkTimer.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null &&
                            !statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }

                        break;
                    }

                    // Playing calls syncPlaybackUi, which restarts the one-second progress chain,
                    // and stops the blink.
                    case Playing:
                    {
                        // Synchronize the display
                        syncPlaybackUi ();

                        updatePlayControls (true);

                        if (blinkTimer != null &&
                            currentTimeView != null)
                        {
                            blinkTimer.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                    {
                        updatePlayControls (false);

                        // Make the current time view blink
                        if (blinkTimer != null)
                        {
                            blinkTimer.start ();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after any state change so each row shows the new state.
                RecyclerView.Adapter   adapter = recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals (action))
            {
                if (progressBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position   = a_intent.getIntExtra ("com.fenvanix.northdakotausa.extra.SEEK_POSITION",
                                                           0);
                    progressBar.setProgress (position);
                    setCurrentTimeText (TimeFormat.format (position));
                }
                else
                {
                    int position   = a_intent.getIntExtra ("com.fenvanix.northdakotausa.extra.SEEK_POSITION",
                                                           0);
                    setCurrentTimeText (TimeFormat.format (position));
                }
            }
            else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                // Empty now-playing text shows the no_track placeholder; non-empty text while
                // stopped blanks the title unless it already shows the placeholder.
                String  nowPlayingText   = a_intent.getStringExtra ("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                    nowPlayingText.length () == 0)
                {
                    nowPlayingText   = getString (R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState () == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals (getString (R.string.no_track)))
                    {
                        // The stream is stopped; clear the text
                        nowPlayingText  = "";
                    }
                }

                setTrackTitle (nowPlayingText);
            }
            else if (!"com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals (action) &&
                     "com.fenvanix.northdakotausa.broadcast.ERROR".equals (action))
            {
                // Show the error message in place of the track title
                String  error   = a_intent.getStringExtra ("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");

                // An error message replaces the track title; TRACK_CHANGED matches no branch and
                // changes nothing.
                if (error != null)
                {
                    setTrackTitle (error);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cache record with the file on disk
     * and with the player's state, returning whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Owning activity whose fields the task reads; it must be assigned before execute.
         */
        Radio110034    activity;

        // Runs in a background thread
        @Override
        protected final Object doInBackground (Object[] a_params)
        {
            // Activity fields are read from the background thread.
            Playlist    current_playlist    = activity.playlist;
            boolean     changed             = false;

            if (current_playlist != null &&
                activity.m_audioCacheService != null)
            {
                // With caching off, every downloaded record counts as missing its file.
                boolean has_cache_settings      = CacheSettings.isCacheEnabled ();
                boolean queue_next_downloads    = CacheSettings.isAutoDownload ();
                if (activity.audioService != null)
                {
                    boolean my_playlist_is_current  = activity.playlist.matches (activity.audioService.getPlaylist ());
                    // When the service is on another playlist the empty item is compared instead,
                    // so no track counts as current.
                    AudioItem   current_item      = (my_playlist_is_current ?
                                                     activity.audioService.getCurrentItem () :
                                                     AudioItem.empty ());

                    final int count = activity.playlist.size ();

                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled (); ++i)
                    {
                        AudioItem   track   = activity.playlist.getItem (i);

                        if (track != null)
                        {
                            String  track_uri       = track.uri;
                            boolean file_is_current = track.matches (current_item);

                            if (activity.m_audioCacheService.contains (track_uri))
                            {
                                CacheItem   cache_item   = activity.m_audioCacheService.getCacheItem (track_uri);

                                // A record flagged downloaded whose file is gone, or with caching
                                // off, loses the flag.
                                if (cache_item.downloaded)
                                {
                                    // Offline item whose file is gone is no longer downloaded
                                    if (!(has_cache_settings &&
                                          activity.isFileCachedFor (cache_item.fileName)))
                                    {
                                        activity.m_audioCacheService.setDownloaded (track_uri,
                                                                                    false);
                                        changed = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, otherwise its state returns to NONE.
                                    if (has_cache_settings &&
                                        activity.isFileCachedFor (cache_item.fileName))
                                    {
                                        activity.m_audioCacheService.setDownloaded (track_uri,
                                                                                    true);
                                    }
                                    else
                                    {
                                        activity.m_audioCacheService.setStatus (track_uri,
                                                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from cache_item after the updates above.
                                CacheItem.CacheState status  = cache_item.state;

                                // With auto-download on, a QUEUED record whose track can still be
                                // fetched starts downloading.
                                if (queue_next_downloads &&
                                    status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable () && !track.type.isLiveStream ())
                                    {
                                        activity.m_audioCacheService.download (track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                          status == CacheItem.CacheState.STREAMING) &&
                                         (!my_playlist_is_current || !file_is_current))
                                {
                                    // The item is no longer the one being played
                                    activity.m_audioCacheService.setStatus (track_uri,
                                                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (my_playlist_is_current &&
                                file_is_current)
                            {
                                // Reflect the player state on the current item
                                CacheItem.CacheState    cache_state;

                                // The current track's record mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves it untouched.
                                if (activity.audioService.isPlaying ())
                                {
                                    cache_state  = (activity.audioService.isStreaming () ?
                                                                            CacheItem.CacheState.STREAMING :
                                                                            CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused ())
                                {
                                    cache_state  = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.m_audioCacheService.setStatus (track_uri,
                                                                        cache_state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, with the same rules as above.
                    final int count = activity.playlist.size ();
                    for (int i = 0; i < count && !isCancelled (); ++i)
                    {
                        AudioItem   track   = activity.playlist.getItem (i);

                        if (track != null)
                        {
                            String  track_uri       = track.uri;

                            if (activity.m_audioCacheService.contains (track_uri))
                            {
                                CacheItem   cache_item   = activity.m_audioCacheService.getCacheItem (track_uri);

                                if (cache_item.downloaded)
                                {
                                    if (has_cache_settings &&
                                        activity.isFileCachedFor (cache_item.fileName))
                                    {
                                        // File present: nothing changes for this track.
                                        continue;
                                    }

                                    activity.m_audioCacheService.setDownloaded (track_uri,
                                                                                false);
                                }
                                else
                                {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (has_cache_settings &&
                                        activity.isFileCachedFor (cache_item.fileName))
                                    {
                                        activity.m_audioCacheService.setDownloaded (track_uri,
                                                                                    true);
                                    }
                                    else
                                    {
                                        activity.m_audioCacheService.setStatus (track_uri,
                                                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                // Any record touched in this branch counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed result read by onPostExecute.
            return (new Boolean (changed));
        }

        @Override
        protected final void onCancelled ()
        {
        }

        // Runs in the UI thread
        @Override
        protected final void onPostExecute (Object a_result)
        {
            // The list is redrawn only for an uncancelled run that changed something.
            Boolean changed = (Boolean) a_result;

            if (!isCancelled () &&
                changed &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter   adapter = activity.recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }
}
