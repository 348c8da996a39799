/*
 * Drives a radio screen: a RecyclerView of stream tracks, play, pause and stop controls, a
 * track-info dialog, and ringtone and share actions from each row's context menu. onCreate builds
 * the playlist from resource arrays, or asks Radio110024_PlaylistManager to load or expand it.
 * onStart binds AudioService and registers three local broadcast receivers, and onStop undoes
 * both, so service callbacks and broadcasts arrive only between those two calls. The shared
 * playlist field is reconciled with the service's playlist each time the binding connects or a
 * loaded playlist arrives. Permission flows keep the request code and track index in fields across
 * dialogs, the system prompt and the Settings screen.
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
 * Acts as its own click listener for the control buttons and as the TrackListAdapter callback
 * target, so row taps and context-menu creation come back here with a row index.
 */
public class Radio110024 extends AndromoActivity implements
	View.OnClickListener,
	TrackListAdapter.ItemClickListener,
	TrackListAdapter.ContextMenuListener {
	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and painted as the music controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved as "StatusText" and restored in onCreate, and
	 * compared with the no_track string to decide whether a stopped state clears the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; almost every use is guarded
	 * by a null check because it is null until the binding connects.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection; the context-menu download actions fall back to sending intents to
	 * AudioCacheService while this is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so it does not outlive the visible activity.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and read both by onPrepareDialog, to fill its
	 * fields, and by onSaveInstanceState, to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description, saved and restored with the bundle and applied
	 * by a posted scrollTo when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo and saved in the instance state, so dialog
	 * 2 can be rebuilt after recreation without fetching the info again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", and a restored
	 * value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	MetadataTask currentTrackTask;
	/**
	 * Uri of the last live stream whose info fetch failed for good (error -1 or -3), kept across
	 * recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * When true the playlist comes from the manager service (load, then expand if nothing is
	 * saved); when false onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once. It is set only for a fresh launch not opened from a
	 * notification and is consumed by whichever of onServiceConnected or refreshPlaylistAdapter
	 * first sees both a playlist and the service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item survives onCreateOptionsMenu; it is saved across
	 * recreation.
	 */
	private boolean needRefresh;

	/**
	 * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
	 * and onSaveInstanceState uses it to decide whether to record the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. It may be swapped for the service's instance when the two match
	 * by id, so the list and the service then share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController cacheStatus;

	// Controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means unset; onCreate fills it once from AppUtils.getAppNameRes, and it is later passed
	 * to AppUtils.getAppName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * -1 means no request in flight. Together with pendingTrackIndex it carries the ringtone
	 * request through the rationale dialog, the system permission prompt and the Settings screen,
	 * and every end of those flows resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so quick repeated taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting color for the control icons and text until applyThemeColors replaces it from the
	 * toolbar theme or a swatch.
	 */
	private int textColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding becomes true as soon as
	 * bindService is called. Together they stop onStart and playTrackAt from binding twice, and
	 * they let onStop unbind even before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. As initialised here, only
	 * the share entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on every blinkTimer tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread; info results from background
	 * tasks are posted through it so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It takes precedence over
	 * autoPlayPending and is consumed on first use.
	 */
	private int autoPlayTrack = -1;
	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110024_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
    	// The parent is treated as reachable according to the helper's check for the "material"
    	// key.
    	return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect it takes the service object from the in-process binder, refreshes the controls,
	 * restarts blinking if the service is paused on this playlist, reconciles the playlists and
	 * then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
										   		 IBinder service) {
				// This is a local binding on the same process so cast the binder
				// to the real class and get the service object.
				ServiceBinder binder =
					(ServiceBinder)service;
				audioService =
					(AudioService)binder.serviceRef.get();

				serviceBound = true;
				updatePlayerControls();

				// onStop stops the blink, so a rebind while paused on this playlist must start it
				// again.
				if ( audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinkTimer != null ) blinkTimer.start();
				}

				// Apply the intended playlist.
				if ( playlist != null && audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// If the service has no tracks, it takes this playlist. If the service's list
					// matches by id, the activity adopts the service's instance so both share one
					// position. Otherwise the service keeps its own list untouched.
					if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if ( playlist.matches(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter =
								(TrackListAdapter)recyclerView.getAdapter();
						if ( adapter != null ) adapter.setPlaylist(servicePlaylist);
					}

					boolean sameAsService = playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||, so auto-play is allowed when the service is
					// stopped, or when it is paused on a different playlist. For example, a
					// service paused on this same playlist gives false, and reopening the screen
					// does not restart it.
					boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameAsService;
					// An explicit track from the intent wins over the generic start-at-zero
					// request, and both flags are cleared either way, so auto-play runs at most
					// once per launch.
					if ( autoPlayTrack >= 0 ) {
						if ( mayAutoPlay ) playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;	// This overrides it
					}
					else if ( autoPlayPending ) {
						if ( mayAutoPlay ) playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
	};

	/**
	 * On connect it points the cache service at CACHE_FILENAME and loads this screen's own cache
	 * file; on disconnect it drops the cache status.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder service) {
				// This is a local binding on the same process so cast the binder
				// to the real class and get the service object.
				ServiceBinder binder =
					(ServiceBinder)service;
				audioCacheService =
					(AudioCacheService)binder.serviceRef.get();

				cacheServiceBound = true;
				audioCacheService.setCurrentFile(CACHE_FILENAME);
				audioCacheService.loadCache("Radio110024_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheServiceBound = false;
				cacheStatus = null;
			}
	};

	/**
	 * Each tick toggles the current-time view, so while paused the time text flashes; stopBlinking
	 * makes it visible again.
	 */
	private BlinkTimer blinkTimer =
						new BlinkTimer(new Runnable() {
							@Override
							public final void run() {
								if ( currentTimeView != null ) {
									currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
									timeBlinkVisible = !timeBlinkVisible;
								}
							}
	});

	/**
	 * Polls the service position and reposts itself every PROGRESS_UPDATE_MILLISECS while the
	 * service is playing, so the chain ends on its own once playback stops. A position of -1 means
	 * none is known and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				// The repost goes to whichever view exists, seekBar or currentTimeView, which is
				// why onStop and updatePlayerControls remove the callback from both.
				if ( seekBar != null ) {
					int position = audioService.getPosition();

					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
					}
				}
				else {
					int position = audioService.getPosition();

					if ( position != -1 ) {
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if ( audioService.isPlaying() ) {
						currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
					}
				}
			}
		}
	};

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Order matters here: the control views must be inflated before the buttons are looked up, and
	 * the saved state must be restored before the playlist branch, because that branch reads
	 * showingTrackInfo and pendingItem.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

    	// Set the toolbar title.
    	setToolbarTitle(R.string.Radio110024_activity_title);

		// The stub swaps in the radio_controls layout. With NO_ID the inflated root keeps the id
		// from its own layout instead of taking the stub's id.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if ( viewStub != null ) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if ( inflated == null ) viewStub.setVisibility(View.GONE);
		}

		// The buttons are looked up only when still null; updatePlayPauseButtons uses the same
		// lazy pattern, so either may find them first.
		if ( playButton == null )
			playButton = findViewById(R.id.play);
		if ( playButton != null ) playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null ) pauseButton.setOnClickListener(this);
		if ( stopButton == null )
			stopButton = findViewById(R.id.stop);
		if ( stopButton != null ) stopButton.setOnClickListener(this);

        recyclerView =
        		findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if ( themeColor == -1 ) themeColor = AppUtils.getAppNameRes(this);

		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null ) {
			showingTrackInfo =
					       savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			// A restored pending item means an info fetch was cut off by recreation; it is
			// remembered so the playlist is requested without a cache age.
			pendingItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");					   
			if ( pendingItem != null ) {
				gettingTrackInfo = true;
			}

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view right away instead of waiting for
			// the service.
			if ( statusText != null ) setTrackTitle(statusText);

			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean fromNotification = false;

		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A restored bundle or a notification tap means the user is returning to existing
		// playback, so nothing is started automatically.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading: an expandable playlist is requested from the
		// service, otherwise one is built now from the resource arrays. When a load is already
		// running, as after a rotation, its result arrives later through PlaylistManagerReceiver,
		// so only the flags and the spinner are restored.
		if ( !Radio110024_PlaylistManager.isLoading(this) ) {
			playlistExpandable =
				Playlist.isExpandable(this,
									    R.array.Radio110024_track_types,
									    R.array.Radio110024_track_files);

			if ( playlistExpandable ) {
				needRefresh = true;	// For menu
				// While a track-info dialog is showing or being fetched, the load passes 0 instead
				// of PLAYLIST_MAX_AGE (one day).
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : PLAYLIST_MAX_AGE);
			}
			else {
				final Playlist.PlaylistExpander builder = 
				new Playlist.PlaylistExpander(this);
				
				// The same folder and the class-name id are used in expandPlaylist, so playlists
				// built here, loaded or expanded all match one another by id.
				builder.folder = "Radio110024/radio_playlist_481913_504518_110024";
				final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Radio110024_track_files,
						R.array.Radio110024_track_titles,
						R.array.Radio110024_track_descriptions,
						R.array.Radio110024_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();

				// With no service round trip the adapter can be filled at once.
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if ( savedInstanceState == null ) {
				playlistExpandable =
					Playlist.isExpandable(this,
											R.array.Radio110024_track_types,
											R.array.Radio110024_track_files);
				needRefresh = playlistExpandable;
			}

			if ( Radio110024_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}

    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// Find the adView.
		LinearLayout adContainer =
			findViewById(R.id.contentAdLayout);

    	AdManager.loadAd(this, adContainer);

		// Get the current display rotation.
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if ( display != null ) displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The share item is pinned to the action bar when shown. The refresh item is kept only when
	 * needRefresh is set, and a refresh started before the menu existed begins animating here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		if ( shareMenuShown ) {
			item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if ( needRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns true for items fully handled here. Repeat items count as handled only when a
	 * playlist exists. Shuffle items save the mode and still fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean interrupt = false;

		switch ( item.getItemId() ) {
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					interrupt = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					interrupt = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					interrupt = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				interrupt = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				interrupt = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				interrupt = true;
				break;
			}
			// Stop is sent to the service as an intent rather than as a direct call, so the
			// service handles it through its normal command path.
			case R.id.stop: {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
												   null, this, audioService.getClass());
					startService(stopIntent);
				}

				interrupt = true;
				break;
			}
			// Saves the scroll position and track state first, so the list can be restored when
			// the expanded playlist replaces the adapter's data.
			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				interrupt = true;
				break;
			}
			// Share text priority: the service's now-playing text plus the item uri when remote,
			// else a label for the playlist's current item, else "listening to" with the app name.
			case R.id.share: {
				String msgText = "";
				
				if ( audioService != null && audioService.hasTrack() ) {
					String nowPlaying = audioService.getNowPlayingText();
					
					if ( nowPlaying != null &&
						 nowPlaying.length() > 0 &&
					     !nowPlaying.equals(getString(R.string.no_track)) ) {
						msgText = getString(R.string.listening_to, nowPlaying);
					}

					// Add the current item URI.
					AudioItem currentItem =
						audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote() ) {
						if ( msgText.length() > 0 ) msgText += " ";
						msgText += currentItem.uri;
					}
				}
				else if ( playlist != null &&
						  playlist.getCurrentIndex() != -1 ) {

					AudioItem currentItem = playlist.getCurrentItem();
					msgText = buildTrackLabel(currentItem);
				}

				if ( msgText.length() == 0 ) {
					msgText = getString(R.string.listening_to, 
							AppUtils.getAppName(this, themeColor));
				}

				Intent sendIntent =
					new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);

				startActivity(sendIntent);
				interrupt = true;

				break;
			}
		}

		return interrupt ? interrupt : super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if ( v == null ) return;

		int id = v.getId();

		// The playlist is pushed to the service before the play intent, so the index sent refers
		// to this list; without a playlist the index sent is 0.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// Make sure the playlist is passed to the service first.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
					new Intent(audioService.getPlayAction(),
							   (Uri)null, this, audioService.getClass());
				int audioItemIndex =
					playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", audioItemIndex);
				intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent =
					new Intent(audioService.getPauseAction(),
							   (Uri)null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent =
					new Intent(audioService.getStopAction(),
							   (Uri)null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.prev ) {
			// When the service is playing this playlist, prev and next are service commands.
			// Otherwise only the local cursor moves and the list is redrawn, with nothing played.
			if ( isPlayingThisPlaylist() ) {
				// Send a "previous" action to the AudioService.
				Intent intent =
					new Intent(audioService.getPreviousAction(),
							   (Uri)null, this, audioService.getClass());
				startService(intent);
			}
			else if ( playlist != null ) {
				playlist.previous();

				RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				// Send a "next" action to the AudioService.
				Intent intent =
					new Intent(audioService.getNextAction(),
							   (Uri)null, this, audioService.getClass());
				startService(intent);
			}
			else if ( playlist != null ) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if ( id == R.id.indicator_shuffle ) {
			// Toggles between the two shuffle modes and confirms the change with a toast.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			// A null repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, and ALL_TRACKS back to OFF.
			Playlist.RepeatMode repeatMode =
				playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch ( repeatMode ) {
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

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.LOAD",
								   null, this, Radio110024_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110024_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Puts a template playlist with the same folder, id and modes in the manager's static slot,
	 * then sends the resource array ids to expand from and asks for the result to be saved. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.EXPAND",
								   null, getApplicationContext(), Radio110024_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio110024/radio_playlist_481913_504518_110024";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The template is stored before the intent is sent, so it is in place by the time the
		// service handles the request.
		Radio110024_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio110024_track_files);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio110024_track_titles);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio110024_track_descriptions);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio110024_track_types);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110024_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Hands the current playlist over through the same static slot before sending SAVE.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.action.SAVE",
								   null, this, Radio110024_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110024_playlist.json");
		Radio110024_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the scroll position saved by savePlaybackState and, when the service is bound, applies the
	 * same one-time auto-play rules as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
								R.layout.audio_list_row_radio110024));
		}
		else {
			TrackListAdapter adapter =
					(TrackListAdapter)recyclerView.getAdapter();
			if ( adapter != null ) adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if ( preferences != null ) {
			int listIndex = preferences.getInt("listIndex", 0);
			if ( layoutManager != null ) layoutManager.scrollToPosition(listIndex);
		}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !sameAsService ) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no pending auto-play, the return skips the flag reset below, which has
				// nothing to clear anyway.
				if ( !autoPlayPending ) return;

				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !sameAsService ) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// A shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
		// getPreferences(MODE_PRIVATE), which holds per-activity list state.
		return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE preference wins. Without it the order is the playlist's mode, then
	 * the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPlayerPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode =
			savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if ( shuffleMode == null ) {
			if ( playlist != null ) return playlist.shuffleMode;
			if ( audioService != null ) return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The activity's and the service's playlists can be separate objects, so both are updated.
	 * commit writes the preference synchronously before the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if ( playlist != null ) playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist =
			audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPlayerPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) showToast(message);
	}

	/**
	 * The repeat mode goes to the service through its setter and to the local playlist directly,
	 * then is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if ( audioService != null ) audioService.setRepeatMode(repeatMode);
		if ( playlist != null ) playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlayerPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) showToast(message);
	}

	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's player state and current index; refreshPlaylistAdapter reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 ) firstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", firstVisible);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists by id via matches, not by reference. False when either side is
	 * missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			   playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
	 * without a phone, which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
			   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the spinner. If the menu has not been created yet,
	 * the request is deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates only when the service is playing this playlist. The title is reset only after
	 * trackTitleView was cleared (by playTrackAt or onStop). The updater is removed from both
	 * views before one repost, so only one polling chain runs.
	 */
	private void updatePlayerControls() {
		if ( audioService != null && isPlayingThisPlaylist() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null ) setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

				if ( audioService.isPlaying() && currentTimeView != null ) {
					if ( seekBar != null ) seekBar.removeCallbacks(progressUpdater);
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this playlist; otherwise play is shown, so exactly one
		// of the two buttons is visible.
		boolean showPause = playing && isPlayingThisPlaylist();

		if ( playButton == null )
			playButton = findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void stopBlinking() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if ( blinkTimer != null ) blinkTimer.start();
	}

	private void resetProgress() {
		if ( seekBar == null )
			seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null ) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True when the uri differs from the last stream whose info fetch failed; a null uri gives
	 * false.
	 */
	private boolean isHtmlChanged(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The path is resolved through the cache service, so the check needs that service bound and a
	 * non-empty name.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
			   new File(audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Hands newPlaylist to the service. When the service already holds a different list that
	 * matches by id, its current track is carried over: its index is kept if it still points at
	 * the service's current item, otherwise the item is searched in newPlaylist by identity, then
	 * by uri. For example, if the playing item sits at index 6 in the new list, index 6 becomes
	 * current. A non-matching service list is left alone.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist currentPlaylist =
				audioService.getPlaylist();

			if ( currentPlaylist != null ) {
				Playlist.ensureLoaded();

				// Callers assign newPlaylist to the playlist field first, so this compares the
				// service's list with the incoming one.
				if ( !currentPlaylist.sameAs(playlist) ) {
					if ( !currentPlaylist.matches(newPlaylist) ) return;

					// Set the new playlist index to match the current item
					// of the service playlist.
					int currentIndex = currentPlaylist.getCurrentIndex();
					
					if ( currentIndex == -1 ||
						 !AudioItem.areSame(currentPlaylist.getItem(currentIndex), 
						 					   audioService.getCurrentItem()) ) {
						AudioItem currentItem =
							audioService.getCurrentItem();

						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if ( currentIndex == -1 )
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							currentIndex = -1;
						}
					}

					if ( newPlaylist.isValidIndex(currentIndex) ) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The incoming list takes the service's playback state, so the rows show the real
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * With -1 the text color comes from the toolbar theme's primary color; otherwise the given
	 * swatch text color is used. Toolbar text uses the theme accent, with textColor as fallback.
	 * With no toolbar theme and -1, textColor keeps its previous value.
	 */
	private void applyThemeColors(int swatchColor) {
		if ( swatchColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    		if ( toolbarTheme != 0 ) {
    			swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    			textColor = swatchColor;
    		}
		}
		else {
			textColor = swatchColor;
		}

		toolbarTextColor = textColor;
		
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    	if ( toolbarTheme != 0 ) {
			toolbarTextColor =
			   ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		ImageView playImageView =
				findViewById(R.id.play);
		if ( playImageView != null ) {
			playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView =
				findViewById(R.id.pause);
		if ( pauseImageView != null ) {
			pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView =
			findViewById(R.id.track_title);
		if ( trackTitleTextView != null ) {
			trackTitleTextView.setTextColor(textColor);
		}

		TextView currentTimeTextView =
			findViewById(R.id.time_current);
		if ( currentTimeTextView != null ) {
			currentTimeTextView.setTextColor(textColor);
		}

		ImageView stopImageView =
			findViewById(R.id.stop);
		if ( stopImageView != null ) {
			stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, but the text colors are still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout =
				findViewById(R.id.music_controls);
			if ( musicControlsLayout != null ) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * Looks the view up lazily, because onStop and playTrackAt clear some cached views and calls
	 * can arrive before them.
	 */
	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null )
			currentTimeView = findViewById(R.id.time_current);
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives into the saved
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if ( trackTitleView == null )
			trackTitleView = findViewById(R.id.track_title);
		if ( trackTitleView != null ) trackTitleView.setText(title);
	}

	@Override
	public final void onItemClick(int position) {
		// The adapter may report a negative position, which is ignored.
		if ( position < 0 ) return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then, when both the row item and the service exist, hands the
	 * playlist to the service and sends a play intent with the index. Without a service only the
	 * cursor moves.
	 */
	private void playTrackAt(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter =
				 (TrackListAdapter)recyclerView.getAdapter();

		AudioItem item =
			adapter != null ?
				adapter.getItem(trackIndex) : null;

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
										   null, this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
			// Clearing the cached title view makes the next updatePlayerControls write the new
			// now-playing text.
			trackTitleView = null;

			if ( !serviceBound ) {
				serviceBinding = true;
				// The play intent doubles as the bind intent; onServiceConnected then refreshes
				// the controls.
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Called by the info listeners, possibly off the main thread. The task state is cleared at
	 * once, and the dialog switch from progress dialog 3 to info dialog 2 is posted to the main
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		currentTrackTask = null;
		pendingItem = null;

		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Example: item title "Jazz" and stream title "Song A" give "Jazz", a blank line, then "Song
	 * A"; an empty stream title leaves just "Jazz". A non-zero status reads as online. Artist,
	 * album and year are blanked, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;

		// StreamInfo.empty() is compared by reference, so only that exact instance skips the
		// stream section.
		if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle() :
				item.title;

			shoutcastText = new StringBuilder()
				.append(getString(streamInfo.status != 0 ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(streamInfo.currentListeners),
						Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(streamInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !isPlayingThisPlaylist() ) return;

			if ( "com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
				intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name, since valueOf throws for any other
				// value.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Clears a real title on stop, but keeps the no_track placeholder.
					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if ( statusText != null &&
							 !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// While paused the time text blinks; other states stop the blink and show it
					// steadily.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}

				// Refresh the adapter.
				RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
				// Every state change redraws all rows, so each row's playing or paused marker
				// follows the service.
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
			else if ( "com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int seekPosition =
							intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else {
					int seekPosition =
							intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
					
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ( "com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText =
					intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");

				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if ( audioService != null &&
						 audioService.getState() == AudioService.PlaybackState.Stopped ) {

						if ( statusText != null &&
							 !statusText.equals(getString(R.string.no_track)) ) {
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ( "com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action) ) {
			}
			else if ( "com.fenvanix.northdakotausa.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");

				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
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
	 * Playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with repeat OFF
	 * and the saved shuffle mode. sameAsCurrent is taken before the swap, from the old playlist,
	 * and a service with no playlist counts as the same.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean sameAsCurrent = audioService != null &&
										(audioService.getPlaylist() == null ||
										 audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio110024_PlaylistManager.getCurrentPlaylist();
				
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					// After the adapter refresh, the loaded list is also written back to the JSON
					// file through savePlaylistFile.
					refreshPlaylistAdapter();
					savePlaylistFile();

					if ( sameAsCurrent ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerControls();

					if ( audioService != null && isPlayingThisPlaylist() &&
						 audioService.getState() == AudioService.PlaybackState.Paused ) {
						startBlinking();
					}
				}
			}
			else if ( "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Nothing usable was saved, so the playlist is built from its sources instead.
				expandPlaylist();
			}
			else if ( "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean sameAsCurrent = audioService != null &&
										(audioService.getPlaylist() == null ||
										 audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio110024_PlaylistManager.getCurrentPlaylist();
				
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					// No save request is sent here; the expand intent already asked the manager to
					// save after expanding.
					refreshPlaylistAdapter();

					if ( sameAsCurrent ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ( "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Do nothing
			}
			else if ( "com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusStr = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");

				if ( statusStr != null ) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs the spinner stopped.
					PlaylistStatus status =
						   PlaylistStatus.valueOf(statusStr);

					switch ( status ) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

	/**
	 * Maps the three RingtoneManager types to labels for the toasts; any other type throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: 
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: 
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: 
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for TYPE_RINGTONE. Each failure shows a toast and stops. On success the item,
	 * its folder and the type are handed to SetRingtoneService.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType) {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if ( playlist != null ) {
				AudioItem item =
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the request so asynchronous answers can finish it. Without the storage permission it
	 * shows a rationale dialog or asks directly, and onRequestPermissionsResult continues from
	 * there. With it, it dispatches at once and clears the pending values.
	 */
	private void setRingtoneWhenPermitted(final int requestCode,
										  final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		
		// Check if the permission for file storage write access has already 
		// been granted.
		if ( ContextCompat.checkSelfPermission(this, 
											   Manifest.permission.WRITE_EXTERNAL_STORAGE)
												!= PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
			        				// The OK button requests the permission under the stored code;
			        				// the cancel button shares this listener and lands in the
			        				// default branch, which clears the request.
			        				case DialogInterface.BUTTON_POSITIVE: {
			        	                ActivityCompat.requestPermissions(Radio110024.this,
			        	                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			        	                		pendingRequestCode);
			        	                break;
			        				}
			    					default: {
			    						pendingRequestCode = -1;
			    						pendingTrackIndex = -1;
			    			            break ;
			    					}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
											  	  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		}
		else {
			// Permission has already been granted.
			switch (requestCode) {
				case PERMISSION_SAVE_RINGTONE: {
					setRingtoneFor(itemIndex, 
							   	   RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_SAVE_NOTIFICATION_SOUND: {
					setRingtoneFor(itemIndex,
							   	   RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_SAVE_ALARM_SOUND: {
					setRingtoneFor(itemIndex, 
							   	   RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The track comes from pendingTrackIndex, because the permission callback carries only the
	 * request code. Codes 1 to 3 map to the three ringtone types, and an empty grant array means
	 * the prompt was dismissed. The pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SAVE_RINGTONE: {
				// If the permission request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 &&
					 grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SAVE_NOTIFICATION_SOUND: {
				// If the permission request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 &&
					 grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SAVE_ALARM_SOUND: {
				// If the permission request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 &&
					 grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the system write-settings screen: if the grant is now present, the stored request
	 * resumes through the storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == PERMISSION_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens this app's page of the system write-settings screen, with PERMISSION_WRITE_SETTINGS as
	 * the request code that onActivityResult waits for.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
										  		final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		
		// Explain why the permission is needed. If the user confirms,
		// open the Settings screen where it can be granted.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
			        				case DialogInterface.BUTTON_POSITIVE: {
			        		            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        		            i.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
			        		            
						                startActivityForResult(i, PERMISSION_WRITE_SETTINGS);
						                break;
			        				}
			    					default: {
			    						pendingRequestCode = -1;
			    						pendingTrackIndex = -1;
			    			            break ;
			    					}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});
	}
	
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons share clickListener, which tells them apart by the which argument; cancel
    	// covers back presses and taps outside the dialog.
    	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, and appends a space
	 * and the uri for remote items. For example, title "Song", no artist, album "Hits" and year
	 * "1999" give "Song (Hits, 1999)". With no title the uri alone is used. The label is wrapped
	 * in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";

		if ( item != null ) {
			String title = item.title;

			boolean hasTitle =
				title != null && title.length() > 0;

			if ( hasTitle ) {
				String artist =
					item.artist;
				String album =
					item.album;
				String year =
					item.year;

				boolean hasArtist =
				artist != null && artist.length() > 0;
				boolean hasAlbum =
				album != null && album.length() > 0;
				boolean hasYear =
				year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear ) {
					String label = title + " (";

					if ( hasArtist ) {
						label += artist;
						if ( hasAlbum ) {
							label += ", " + album;
						}
						if ( hasYear ) {
							label += ", " + year;
						}
					}
					else if ( hasAlbum ) {
						label += album;
						if ( hasYear ) {
							label += ", " + year;
						}
					}
					else if ( hasYear ) {
						label += year;
					}

					title = label + ")";
				}

				if ( item.isRemote() ) {
					trackLabel = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					trackLabel = title;
				}
			}
			else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					trackLabel = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back; rows with no item get only a generic header.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
		if ( playlist == null || !playlist.isValidIndex(trackIndex) ) return;

		// Get the audio track at the current position.
		AudioItem item = playlist.getItem(trackIndex);

		if ( item == null ) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}

		// The track index is used as the item ID so that the position can be 
		// captured when the menu item is selected.
		
		if ( ringtoneAllowed && hasTelephony() ) {
			contextMenu.add(AUDIO_CONTEXT_MENU_RINGTONE_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if ( notificationSoundAllowed ) {
			contextMenu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if ( alarmSoundAllowed ) {
			contextMenu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if ( shareAllowed ) {
			contextMenu.add(AUDIO_CONTEXT_MENU_SHARE_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 carries no track index and is passed on to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if ( trackIndex == -1 ) return super.onContextItemSelected(item);

		Intent intent = null;
		int menuid = item.getGroupId();
		
		switch ( menuid ) {
			// Stores the item and shows progress dialog 3; onPrepareDialog picks the fetch task
			// from pendingItem.
			case AUDIO_CONTEXT_MENU_TRACK_INFO_ID: {
				if (playlist != null) {
					AudioItem selectedItem =
											playlist.getItem(trackIndex);
					if ( selectedItem != null ) {
						boolean isLive = selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			// Without write-settings access the Settings screen is shown first, and
			// onActivityResult continues into the storage-permission step.
			case AUDIO_CONTEXT_MENU_RINGTONE_ID: {
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
						setRingtoneWhenPermitted(PERMISSION_SAVE_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SAVE_RINGTONE, trackIndex);
					}
				}

				break;
			}
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
				if ( notificationSoundAllowed ) {
					if ( canWriteSettings() ) {
						setRingtoneWhenPermitted(PERMISSION_SAVE_NOTIFICATION_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SAVE_NOTIFICATION_SOUND, trackIndex);
					}
				}

				break;
			}
			case AUDIO_CONTEXT_MENU_ALARM_SOUND_ID: {
				if ( alarmSoundAllowed ) {
					if ( canWriteSettings() ) {
						setRingtoneWhenPermitted(PERMISSION_SAVE_ALARM_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SAVE_ALARM_SOUND, trackIndex);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_SHARE_ID: {
				if ( shareAllowed ) {
					if ( playlist != null ) {
						AudioItem selectedItem =
								playlist.getItem(trackIndex);

						if ( selectedItem != null ) {
							String msgText = buildTrackLabel(selectedItem);
							if ( msgText.length() == 0 ) {
								msgText = getString(R.string.listening_to, 
										AppUtils.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msgText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if ( intent != null ) startActivity(intent);				
				}
				break;
			}
			// Builds a PendingIntent that plays this track on AudioService once the download
			// finishes. It carries the playlist id, the manager action prefix, the title, and a
			// nested PendingIntent for loading the playlist file. Fresh request codes from
			// IdGenerator keep these PendingIntents from being merged with earlier ones, since
			// extras do not count in their matching.
			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
				if ( playlist != null ) {
					AudioItem selectedItem =
							playlist.getItem(trackIndex);

					if ( selectedItem != null &&
						 selectedItem.isDownloadable() &&
						 !selectedItem.type.isLiveStream() ) {

						int downloadActionRequestCode = IdGenerator.next();
						Playlist curPlaylist = playlist;
						final String itemTitle = selectedItem.title;

						Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY",
													   null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
						if ( curPlaylist != null ) {
							playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", curPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX",
											Radio110024_PlaylistManager.getActionPrefix());
						if ( itemTitle != null && !itemTitle.isEmpty() ) {
							playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Radio110024_PlaylistManager.createLoadIntent(this,
												"Radio110024_playlist.json");
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													IdGenerator.next(), loadIntent, 0));

						PendingIntent downloadIntentSender =
								PendingIntent.getService(this, downloadActionRequestCode, playIntent, 0);
						
						if ( downloadIntentSender != null ) {
							// A bound cache service is called directly; otherwise the same
							// download-then-play request goes to AudioCacheService as a DOWNLOAD
							// intent.
							if ( audioCacheService != null ) {
								audioCacheService.startDownload(selectedItem.uri, false, true,
																downloadIntentSender);
							}
							else {
								intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
													(Uri)null, getApplicationContext(),
											   		AudioCacheService.class);
								intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", downloadIntentSender);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_DOWNLOAD_ID: {
				if ( playlist != null ) {
					AudioItem selectedItem =
							playlist.getItem(trackIndex);

					if ( selectedItem != null &&
						 selectedItem.isDownloadable() &&
						 !selectedItem.type.isLiveStream() ) {

						if ( audioCacheService != null ) {
							audioCacheService.download(selectedItem.uri);
						}
						else {
							intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
												(Uri)null, getApplicationContext(),
											   AudioCacheService.class);
							intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {
				if ( playlist != null && audioCacheService != null ) {
					AudioItem selectedItem =
							playlist.getItem(trackIndex);

					if ( selectedItem != null ) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_PLAY_ID:
			case AUDIO_CONTEXT_MENU_RESUME_ID: {
				playTrackAt(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing; other rows do nothing.
			case AUDIO_CONTEXT_MENU_PAUSE_ID: {
				if ( audioService != null && playlist != null ) {
					boolean isPlayingThisTrack =
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);

					if ( isPlayingThisTrack ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_STOP_ID: {
				if ( audioService != null && playlist != null ) {
					boolean isPlayingThisTrack =
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);

					if ( isPlayingThisTrack ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the current track, playback stops and its saved progress goes to 0. For other
			// rows only the progress is reset, which needs the cache service. Rows are redrawn
			// only if something was reset.
			case AUDIO_CONTEXT_MENU_RESTART_ID: {
				if ( audioService != null && playlist != null ) {
					boolean progressReset = false;

					if ( playlist.matches(audioService.getPlaylist()) &&
						 playlist.isCurrentIndex(trackIndex) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if ( audioCacheService != null ) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						progressReset = true;
					}
					else if ( audioCacheService != null ) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						progressReset = true;
					}

					if ( progressReset ) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_RESET_CACHED_ID: {
				if ( playlist != null ) {
					AudioItem selectedItem =
								playlist.getItem(trackIndex);

					if ( selectedItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							intent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE",
												(Uri)null, getApplicationContext(),
											   AudioCacheService.class);
							intent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", selectedItem.uri);								
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to super; everything handled above reports true.
			default: return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
	 * loads. Cancelling dialog 3 cancels the fetch task and removes the dialog, so the next
	 * showDialog(3) creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				trackInfoView =
					   LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if ( currentTrackTask != null ) {
							currentTrackTask.cancel(true);
							currentTrackTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Refills dialog 2 on every show from the trackInfo fields, so a rebuilt dialog after
		// recreation shows the same text.
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				// Display the track info dialog
				TextView titleView = trackInfoView
											.findViewById(R.id.title_text);
				String title;
				if ( titleView != null ) {
					if ( trackInfoTitle == null ||
						 trackInfoTitle.length() == 0 ) {
						title =
							 getString(R.string.track_has_no_title);
					}
					else {
						title = trackInfoTitle;
					}

					titleView.setText(title);
				}

				View artistHeadingView = 
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = 
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = 
					trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream, description) shows its heading, rule
				// and text only when its string is non-empty, and is hidden otherwise.
				if ( trackInfoArtist != null &&
					 trackInfoArtist.length() > 0 ) {
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility(View.VISIBLE);
					if ( artistLineView != null )
						artistLineView.setVisibility(View.VISIBLE);
					if ( artistView != null ) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility(View.GONE);
					if ( artistLineView != null )
						artistLineView.setVisibility(View.GONE);
					if ( artistView != null )
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = 
					trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = 
					trackInfoView.findViewById(R.id.album_line);
				TextView albumView = 
					trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null &&
					 trackInfoAlbum.length() > 0 ) {
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility(View.VISIBLE);
					if ( albumLineView != null )
						albumLineView.setVisibility(View.VISIBLE);
					if ( albumView != null ) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility(View.GONE);
					if ( albumLineView != null )
						albumLineView.setVisibility(View.GONE);
					if ( albumView != null )
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = 
					trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = 
					trackInfoView.findViewById(R.id.year_line);
				TextView yearView = 
					trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null &&
					 trackInfoYear.length() > 0 ) {
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility(View.VISIBLE);
					if ( yearLineView != null )
						yearLineView.setVisibility(View.VISIBLE);
					if ( yearView != null ) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility(View.GONE);
					if ( yearLineView != null )
						yearLineView.setVisibility(View.GONE);
					if ( yearView != null )
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = 
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = 
					trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null &&
					 trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility(View.VISIBLE);
					if ( shoutcastView != null ) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility(View.GONE);
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility(View.GONE);
					if ( shoutcastView != null )
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = 
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = 
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = 
					trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null &&
					 trackInfoDescription.length() > 0 ) {
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility(View.VISIBLE);
					if ( descriptionView != null ) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							trackInfoView.findViewById(R.id.scrollview);

						if ( scrollView != null ) {
							// The scroll is posted so it runs after the text has been laid out;
							// before that, scrollTo would have no content height to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility(View.GONE);
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility(View.GONE);
					if ( descriptionView != null )
						descriptionView.setVisibility(View.GONE);
				}
				
				return;
			}
		}
		else if ( id == 3 ) {
			final AudioItem item = pendingItem;

			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					// A live stream whose last stream info fetch came back empty (its uri is in
					// lastBadHtml) is not fetched again. The dialog shows at once with no stream
					// section.
					if ( isHtmlChanged(item.uri) ) {
						pendingItem = item;

						StreamInfoTask.Listener 
						listener = new Radio110024StreamListener(this, item);

						StreamInfoTask task =
							new StreamInfoTask(listener);
						currentTrackTask = task;
						task.execute(new String[] {item.uri});
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;

				TrackInfoCallback 
				listener = new Radio110024TrackInfoCallback(this, item);

				if ( item.isAsset() ) {
					AssetInfoTask task =
						new AssetInfoTask(listener);
					currentTrackTask = task;

					try {
						String uri =
							item.uri;
						String folder = playlist != null ? playlist.folder : "Radio110024/radio_playlist_481913_504518_110024";
						// Asset path is "folder/uri" when the playlist has a folder, else just the
						// uri. For example, folder "a" and uri "b.mp3" give "a/b.mp3". Before the
						// playlist is loaded, the expander's folder is used.
						String filePath =
							folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						// openFd throws IOException when the asset can't be opened as a file
						// descriptor, which leads to the fallback below.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						// On failure the info dialog shows the item's own title and description. It is
						// posted to the main handler, so the dialog being prepared is not removed
						// mid-prepare.
						e.printStackTrace();
						currentTrackTask = null;
						pendingItem = null;

						if ( handler != null ) {
							handler.post(new Radio110024ShowTrackInfoTask(this, item));
						}
						return;
					}
				}

				RemoteInfoTask task =
					new RemoteInfoTask(listener);
				currentTrackTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// With no pending item there is nothing to fetch, and the error task is posted to the
			// main handler.
			if ( handler != null ) {
				handler.post(new Radio110024ErrorTask(this));
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its listener does not act on a destroyed activity; the service
	 * reference is dropped too.
	 */
	@Override
	protected void onDestroy() {
		if ( currentTrackTask != null ) {
			currentTrackTask.cancel(true);
			currentTrackTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed: re-expanded if the
	 * manager last reported EXPANDED, reloaded within one day if it reported SAVED, and left alone
	 * for other statuses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Radio110024_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(PLAYLIST_MAX_AGE);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog is showing; otherwise no offset is
	 * written, and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService and registers three local receivers. Each receiver is registered only
	 * when its field is null, so a second onStart without onStop does not register it twice. The
	 * final control update restarts progress polling if playback is running.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START",
									   null, this, AudioService.class);
			intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then unbinds, unregisters the
	 * receivers, and stops the polling and blinking. Views cached as fields are cleared so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && !Radio110024_PlaylistManager.isSaving(this) ) {
			savePlaylistFile();
		}

		if ( cacheRefreshTask != null ) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// serviceBinding covers a bind still in flight, so the connection is released even if
		// onServiceConnected never ran.
		if ( serviceBound || serviceBinding ) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The next start restarts both: updatePlayerControls posts the updater while playing, and
		// the rebind starts blinking again while paused.
		if ( seekBar != null ) seekBar.removeCallbacks(progressUpdater);
		stopBlinking();
		if ( currentTimeView != null ) currentTimeView.removeCallbacks(progressUpdater);

		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner and clears any deferred request, since the menu may be rebuilt
		// before the next start.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !"com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items up to date and
	 * refreshes the list when anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
	    /**
	     * Read from the background thread without a null check, so it must be assigned before the
	     * task is executed.
	     */
	    Radio110024 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;

			// With a bound service, each cached item's flags are reconciled and the current item's
			// live status is written. Without a service only the downloaded flags are checked
			// against the files on disk.
			if ( playlist != null && activity.audioCacheService != null ) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload =
							 CacheSettings.isAutoDownload();

				if ( activity.audioService != null ) {
					boolean mediaItemIsCurrent = 
										 activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = mediaItemIsCurrent ?
												activity.audioService.getCurrentItem() :
													AudioItem.empty();
					int size = activity.playlist.size();

					for (int index = 0 ; index < size && !isCancelled() ; ++index) {
						AudioItem curItem = activity.playlist.getItem(index);
						if ( curItem == null ) continue;

						String itemUri = curItem.uri;
						boolean curItemIsCurrent = curItem.matches(currentItem);

						if ( activity.audioCacheService.contains(itemUri) ) {
							CacheItem item =
								  activity.audioCacheService.getCacheItem(itemUri);

							// A downloaded flag stays only while caching is on and the file still
							// exists. An item in state DOWNLOADED but not flagged is promoted when
							// its file is present and reset to NONE otherwise.
							if ( item.downloaded ) {
								if ( !(keepCache && activity.cachedFileExists(item.fileName)) ) {
									activity.audioCacheService.setDownloaded(itemUri, false);
									cacheChanged = true;
								}
							}
							else if ( item.state == CacheItem.CacheState.DOWNLOADED ) {
								if ( keepCache && activity.cachedFileExists(item.fileName) ) {
									activity.audioCacheService.setDownloaded(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, 
															 			 CacheItem.CacheState.NONE);
								}
			
								cacheChanged = true;
							}

							CacheItem.CacheState status = item.state;
			
							// Queued items start downloading when auto-download is on, skipping
							// live streams and items that can't be downloaded.
							if ( autoDownload && status == CacheItem.CacheState.QUEUED ) {
								if ( curItem.isDownloadable() && !curItem.type.isLiveStream() ) {
									activity.audioCacheService.download(curItem.uri);
								}
							}
							else if ( (status == CacheItem.CacheState.PLAYING || 
						  		  	   status == CacheItem.CacheState.STREAMING) &&
						  		  (!mediaItemIsCurrent || !curItemIsCurrent) ) {
								activity.audioCacheService.setStatus(itemUri, 
															 		 CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}

						// Update playing or streaming status if this is the current playlist.
						if ( mediaItemIsCurrent && curItemIsCurrent ) {
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() ) {
									activity.audioCacheService.setStatus(itemUri, 
																		 CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, 
																		 CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if ( !activity.audioService.isPaused() ) continue;

								activity.audioCacheService.setStatus(itemUri, 
																	 CacheItem.CacheState.PAUSED);
							}

							cacheChanged = true;
						}
					}
				}
				else {
					int size = activity.playlist.size();

					for (int index = 0 ; index < size && !isCancelled() ; ++index) {
						AudioItem curItem = activity.playlist.getItem(index);
						if ( curItem == null ) continue;

						String itemUri = curItem.uri;

						if ( activity.audioCacheService.contains(itemUri) ) {
							CacheItem item =
								  activity.audioCacheService.getCacheItem(itemUri);

							if ( item.downloaded ) {
								if ( keepCache && activity.cachedFileExists(item.fileName) ) {
									continue;
								}

								activity.audioCacheService.setDownloaded(itemUri, false);
							}
							else {
								if ( item.state != CacheItem.CacheState.DOWNLOADED ) continue;

								if ( keepCache && activity.cachedFileExists(item.fileName) ) {
									activity.audioCacheService.setDownloaded(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, 
															 			 CacheItem.CacheState.NONE);
								}
							}

							cacheChanged = true;
						}
					}
				}
			}
			else if ( activity.playlist != null ) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when a change was found and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged =
						(Boolean)result;

			if ( !isCancelled() && cacheChanged &&
				 activity.recyclerView != null  ) {
				RecyclerView.Adapter adapter =
									activity.recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a saved playlist older than this is not taken
	 * by loadPlaylist.
	 */
	private static final int PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Context-menu group ids. They must stay distinct, because the group id alone selects the
	 * action in onContextItemSelected; the item id carries the track.
	 */
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_ID = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_ID = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_ID = 4;

	private static final int AUDIO_CONTEXT_MENU_PLAY_ID = 14;
	private static final int AUDIO_CONTEXT_MENU_RESUME_ID = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_ID = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_ID = 17;
	private static final int AUDIO_CONTEXT_MENU_RESTART_ID = 18;

	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int AUDIO_CONTEXT_MENU_RESET_CACHED_ID = 19;

	public static final String CACHE_FILENAME = "audio_cache.dat";	// Stores list of cached files
	public static final int PROGRESS_UPDATE_MILLISECS =
						   1000;	// Update UI progress indicators at this frequency
	
	/**
	 * Request codes 1 to 3 go to the storage-permission request, and 50 goes to
	 * startActivityForResult for the write-settings screen, so the two callbacks never confuse
	 * them.
	 */
	public static final int PERMISSION_SAVE_RINGTONE = 1;
	public static final int PERMISSION_SAVE_NOTIFICATION_SOUND = 2;
	public static final int PERMISSION_SAVE_ALARM_SOUND = 3;
    public static final int PERMISSION_WRITE_SETTINGS = 50;
}
