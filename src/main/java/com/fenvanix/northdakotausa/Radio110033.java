/*
 * Runs an Android screen that lists the tracks of one radio playlist and controls playback through
 * a bound AudioService. It also offers shuffle and repeat, sharing, setting a track as a ringtone,
 * notification or alarm sound, cache downloads and a track info dialog. The playlist comes from a
 * playlist manager service: it is requested with intents, and the result arrives as local
 * broadcasts handled by PlaylistManagerReceiver. Playback state arrives through
 * AudioServiceReceiver. Shared fields such as playlist, audioService and the pending-permission
 * pair connect these callbacks. onCreate builds the views and starts the playlist load, onStart
 * binds the service and registers the receivers, and onStop undoes both.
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

/**
 * The activity listens for its own control buttons and for the track list's item clicks and
 * context menus, which is why updatePlaylistView passes this three times when it builds the
 * TrackListAdapter.
 */
public class Radio110033 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	/**
	 * Shared by every instance, and used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;

	/**
	 * Set when playbackConnection connects and cleared in onDestroy; UI events can arrive before
	 * the binding completes, so almost every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * May be null for the whole lifetime of the screen; the download, cancel and delete actions
	 * fall back to starting AudioCacheService with an intent in that case.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the text of track info dialog 2; these fields are written to the saved state and read
	 * back in onCreate so the dialog can be refilled after the activity is recreated.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is running; it is saved as "GettingTrackInfo", and a
	 * restored non-null value makes onCreate treat track info as pending.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * hasNewHtml compares a live stream's uri with this value; when they are equal, dialog 3 skips
	 * the stream query and shows empty stream info.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from a notification, and cleared once the first track
	 * has been started or declined, so automatic play happens at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
	 * shows it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheController cacheStatus;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet set; onCreate replaces it with the value from AppUtils.getAppNameRes, and
	 * the share actions pass it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingTrackIndex, this remembers a set-as-sound request while a permission
	 * screen or dialog is open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColors before the controls are tinted with it.
	 */
	private int defaultToolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * bindRequested is set before bindService returns, so onStart does not bind a second time
	 * while the connection is still pending; onStop unbinds when either flag is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers; only sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none, and a value of 0 or more
	 * takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs the hand-off between this screen's playlist and the one the service already holds, then
	 * performs any pending automatic play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; get() can return null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track of this playlist has no running blink after a restart, so the blink
			// is restarted here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// With a non-empty service playlist that matches, the activity adopts the
				// service's instance so both share one current index and state; a non-empty
				// playlist that does not match is left alone. An empty or missing service playlist
				// is replaced by this screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// && binds tighter than ||, so this reads: stopped, or paused on some other
				// playlist. For example, paused on this same playlist gives false, and the
				// listener is not interrupted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// The explicit track wins over the generic request; both flags are cleared even
				// when playback was not started, so a later connection does not replay them.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The connection assigns the current file name before loading the cache index named
			// after this screen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCache("Radio110033_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clearing cacheStatus along with the flag keeps it from outliving the connection.
			cacheStatus = null;
		}
	};

	// Toggles the elapsed time label on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// The flag is flipped after each tick, so the label alternates between visible and
				// hidden on successive runs.
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Refreshes the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Position -1 means the service has no position; the label then shows 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					// The updater reposts itself only while playing, so the chain ends by itself
					// on pause or stop; refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar, only the time label is updated, and the chain is posted on
				// the label instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeCurrentText(TimeFormat.format(position));
				} else {
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A title gets album, artist and year in parentheses, with
	 * only the parts that are present, separated by commas. For example, title "Song" with album
	 * "A" and year "1999" but no artist gives "Song (A, 1999)"; with only the year it gives "Song
	 * (1999)". A remote item then gets a space and its uri appended. An item without a title falls
	 * back to its uri. The result is always passed through the listening_to string resource.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasArtist)
					{
						if (hasYear) {
							details = details + year;
						}
					}
					else
					{
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// When the title is empty the space is left out, although the enclosing branch
				// only runs for a non-empty title.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound, after WRITE_SETTINGS is settled: it needs external storage
	 * write permission. The code and track are stored first because the system permission result
	 * only returns the request code; onRequestPermissionsResult reads pendingTrackIndex. If
	 * permission is already held, codes 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, a confirm dialog explains the need
			// first. Only OK goes on to the system request; Cancel, any other button and back all
			// clear the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which holds the same value as requestCode
								// unless another request has replaced it meanwhile.
								ActivityCompat.requestPermissions(Radio110033.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
								return;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.action.LOAD", null, this, Radio110033_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110033_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track info fetch. The fetch fields are cleared at once, so saved state no longer
	 * reports a fetch in progress. The dialog work is posted to the handler, which removes
	 * progress dialog 3, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as "no
		// stream info".
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			// The stream title goes under the item title after a blank line; for example, title
			// "Station" with stream title "News" gives "Station", an empty line, then "News".
			trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for items shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to both the screen's and the service's playlist, which may be the
	 * same object after adoption. It then stores the mode's name under PLAYLIST_MODE, where
	 * getShuffleMode reads it first. commit writes synchronously before the toast appears.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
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
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, for the repeat mode under REPEAT_MODE; the service is told
	 * directly through setRepeatMode as well.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, so each listener passed here switches on the button id
		// it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service holds this screen's playlist, so
	 * playback of another playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cacheFileExists(String path)
	{
		// The path is resolved by the cache service; no service, or an empty or null name, counts
		// as missing.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean hasNewHtml(String html)
	{
		// A null lastBadHtml lets every non-null uri through.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * First step of setting a sound on systems that require it: the user confirms, then the system
	 * write-settings screen opens with request code 50. onActivityResult picks the flow up again
	 * from the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the reloaded playlist to the service, keeping its current track and state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Without a service playlist, the new one is simply handed over below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// When the service holds a playlist other than this screen's previous one, it is
				// replaced only if it matches the new one; otherwise the service keeps playing its
				// own list untouched.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, if the current track
					// moved from position 2 to position 5 after a reload, the new list's index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state, so list rows keep
				// showing play or pause after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// A single Toast is reused and only its text changes for each message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 asks for the primary color of the toolbar theme; any other value is used as given. If
		// the theme cannot be resolved, the previous defaultToolbarColor stays.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				defaultToolbarColor = color;
			}
		}
		else
		{
			defaultToolbarColor = color;
		}
		toolbarTextColor = defaultToolbarColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The text color is the theme's accent color, falling back to defaultToolbarColor; the
			// controls below are tinted with defaultToolbarColor, not this value.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultToolbarColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultToolbarColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(defaultToolbarColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for ringtones, a telephony radio. Each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and its
	 * outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTimeCurrentText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The current index is set before the playlist is handed over, so the service starts from it.
	 * Nothing happens without a list item at that index or a bound service. Clearing
	 * trackTitleView makes the next refreshPlaybackUi fetch the now-playing text again.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the binding was dropped, the play intent also rebinds; playbackConnection then
			// refreshes the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setStatusText(String text)
	{
		// The text is kept in statusText so onSaveInstanceState can restore it even while the view
		// is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameRes;
		if (soundType != RingtoneManager.TYPE_ALARM)
		{
			switch (soundType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
		{
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	private static String getRadioEventName()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a descriptor holding only folder, modes and id as the manager's current playlist,
	 * then asks the manager to expand it from the four resource arrays and save the result.
	 * PLAYLIST_EXPANDED later delivers the finished list, and the refresh spinner runs until then.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110033_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio110033/radio_playlist_481913_504518_110033";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio110033_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110033_track_files);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110033_track_titles);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110033_track_descriptions);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110033_track_types);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110033_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist. The scroll position comes
	 * from "listIndex" in the per-activity preferences written by savePlaylistState. Automatic
	 * play is repeated here because the playlist and the service binding can arrive in either
	 * order; whichever arrives second triggers it.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110033));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Same rule as in playbackConnection: play only when stopped, or when paused on
				// another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// per-activity file that getPreferences returns.
		return getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
		// name.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		// Order of precedence: the saved choice, then the screen's playlist, then the service, and
		// finally SEQUENTIAL.
		if (shuffleMode == null)
		{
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

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example when the list is empty; 0 is stored
			// instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// Writes playerState's name, so the playlist's playerState must not be
						// null here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void stopTimeBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			// The blinker may have stopped on a hidden tick, so the label is forced back to
			// visible.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23, changing system sounds needs an explicit WRITE_SETTINGS grant; earlier
		// versions do not need it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void showRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the spinner. When the menu is not
			// built yet, progressWhenReady defers it to onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00");
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing while the service is missing or playing another playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The now-playing text is set only when the title view has been dropped, as
				// playTrack and onStop do, which avoids overwriting a status set by a broadcast.
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeCurrentText(position != -1 ? TimeFormat.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Pending updates are removed from both views before posting, so only one
					// update chain runs however often this is called.
					timeCurrentView.removeCallbacks(progressUpdater);
					if (seekBar != null) {
						seekBar.removeCallbacks(progressUpdater);
					}
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeCurrentText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The manager saves whatever playlist is stored through setCurrentPlaylist, so the current
		// list is stored before the intent goes out.
		Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.action.SAVE", null, this, Radio110033_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110033_playlist.json");
		Radio110033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, since they select no track.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getRadioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id is the track position, which
	 * onContextItemSelected decodes. The track info entry appears only for a real item; the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio110033_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. A grant continues to the storage
		// permission step only if a request is still pending; a refusal drops it.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play passes the playlist's current index, or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getRadioEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they just move this list's cursor and redraw the rows without starting playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if (itemId != -1)
		{
			int groupId = menuItem.getGroupId();
			// Group 6 opens track info. The other groups select an action, and in all of them the
			// item id is the track position set in onCreateContextMenu.
			if (groupId != 6)
			{
				switch (groupId)
				{
					case 1:
						// Sound actions first make sure WRITE_SETTINGS is granted, then continue
						// through the storage permission check in setSoundWithPermission.
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						return true;
					case 2:
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						return true;
					case 3:
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						return true;
					case 4:
						if (shareAllowed)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null)
								{
									String text = getNowPlayingText(audioItem);
									// Falls back to a listening_to text with the app name when the
									// built text is empty.
									String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						return true;
					case 11:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets a fresh request code from IdGenerator,
								// because PendingIntents that differ only in extras would
								// otherwise share one identity and overwrite each other.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", Radio110033_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", title);
								}
								Intent loadIntent = Radio110033_PlaylistManager.createLoadIntent(this, "Radio110033_playlist.json");
								// The play intent carries a second PendingIntent that reloads this
								// screen's playlist file, together with its manager prefix and id.
								// This lets playback start once the download finishes, even with
								// this activity gone.
								playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPending != null)
								{
									if (audioCacheService != null)
									{
										// A bound cache service takes the download directly;
										// otherwise the same request is sent as a DOWNLOAD intent
										// with AUTOPLAY set.
										audioCacheService.startDownload(audioItem.uri, false, true, playPending);
									}
									else
									{
										Intent downloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT", playPending);
										startService(downloadIntent);
									}
									getRadioEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;
					case 12:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						return true;
					case 13:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						return true;
					case 14:
					case 15:
						playTrack(itemId);
						getRadioEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing.
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						return true;
					case 17:
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						return true;
					case 18:
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							// Resetting progress stops playback first if the row is playing;
							// either way the cached progress of that uri returns to 0, and the
							// rows are redrawn.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					case 19:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						return true;
					default:
						return super.onContextItemSelected(menuItem);
				}
			}
			else if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Setting trackInfoItem before showDialog(3) matters: onPrepareDialog for
					// dialog 3 reads it to start the fetch.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio110033_activity_title);
		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		// The layout is expected to contain R.id.recycler; several methods use recyclerView
		// without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameRes(this);
		}
		boolean trackInfoPending;
		// Restores the fields written by onSaveInstanceState under the same keys; a saved fetch in
		// progress counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Automatic play is wanted only on a first creation that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is idle, an expandable playlist is loaded through the manager; otherwise
		// the playlist is built at once from the resource arrays. If the manager is busy, its
		// broadcast will deliver the list, and only the flags are set here.
		if (!Radio110033_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110033_track_types, R.array.Radio110033_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Without pending track info, a saved playlist up to 86400000 ms (24 hours) old is
				// accepted; with track info pending the max age is 0.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio110033/radio_playlist_481913_504518_110033";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio110033_track_files, R.array.Radio110033_track_titles, R.array.Radio110033_track_descriptions, R.array.Radio110033_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110033_track_types, R.array.Radio110033_track_files);
			}
			if (Radio110033_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The window service's default display gives the current rotation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows track info. OK or back clears showingTrackInfo so a recreated
			// activity does not reopen it. Its content is filled in onPrepareDialog.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling dialog 3 stops a running fetch and removes the dialog, so the next
				// showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested earlier is
		// shown now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload, which receives the inflater along with
		// the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch here keeps its callback from showing dialogs on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				refreshPlaylist();
				getRadioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				// With a loaded track, the share text is the service's now-playing text, unless it
				// is the no_track text, plus a remote item's uri. Otherwise the text is built from
				// the playlist's current item. For example, now-playing "Song" on a remote item
				// gives the listening_to text for "Song", a space, then the uri.
				String text = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle items return false after switching, so the base class also receives
			// them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the scroll row and current track even if the process is later ended.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, stream, description) is shown with its heading
			// and line only when its text is non-empty, and hidden completely otherwise.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out the new
							// text; scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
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
		}
		else if (id == 3)
		{
			// Dialog 3 picks the fetch for the item: a stream query for live streams whose uri
			// passes hasNewHtml, a read of the asset file for assets, and a remote read for all
			// other items. Each result returns through a callback object holding this activity and
			// the item.
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask.Listener streamCallback = new Radio110033StreamListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					// A live stream whose uri is rejected by hasNewHtml is shown at once with
					// empty stream info.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback infoCallback = new Radio110033TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio110033/radio_playlist_481913_504518_110033";
						// A folder is prepended to the uri. For example, folder "Radio110033" and
						// uri "a.mp3" give "Radio110033/a.mp3". Without a folder, the bare uri is
						// used. Before the playlist is loaded, the expander's folder is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio110033ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no item, an error task is posted instead of a fetch.
			if (handler != null) {
				handler.post(new Radio110033ErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The codes match those passed by setSoundWithPermission; the track comes from
		// pendingTrackIndex, because the system result carries only the code. The pending pair is
		// cleared for every code.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen, an expanded but unsaved playlist is expanded again, and a saved
		// one is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio110033_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys must match those read in onCreate, including "LastBad7Html"; the scroll offset
		// is saved only while dialog 2 is showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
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
	protected void onStart()
	{
		super.onStart();
		// The player mode is read again on each start, so a change made elsewhere takes effect
		// here.
		playerMode = PodcastPreferences.getPlayerMode(this);
		// The START intent only binds; BIND_AUTO_CREATE creates the service if needed, and
		// playbackConnection finishes the setup.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field back to null, which keeps registrations in balance.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Redraws the controls from the service once it is already bound; a fresh binding does the
		// same from playbackConnection.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// A busy manager is left alone, so its own save or expand is not raced.
		if ((playlistExpandable) && (!Radio110033_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The progress updater and the blink are halted here; the next start rebinds the service,
		// which resumes them when playing or paused.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		stopTimeBlink();
		// Dropping the view references makes the next start look them up again; a null
		// trackTitleView also makes refreshPlaybackUi set the status text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color, so the controls keep their background; the text color is
		// applied either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The base class calls this to set the layout; audio_main has to contain the views looked
		// up by id in onCreate.
		setContentView(R.layout.audio_main);
	}


	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Receives broadcasts from the playback service and updates the controls, but only while the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
				intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the state extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button and zeroes the time; Stopped resets
					// progress and clears the status unless it is the no_track text; Playing
					// restarts the update chain; Paused starts the blink. The rows are redrawn
					// after every state change.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormat.format(position));
					return;
				}
				int position = intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
				setTimeCurrentText(TimeFormat.format(position));
				return;
			}
			if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track text; a text that arrives while stopped is
				// blanked unless the status already shows no_track.
				if (text != null && text.length() != 0)
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// Of TRACK_CHANGED and ERROR, only ERROR acts: its message, if present, replaces the
			// status text.
			if (!"com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.northdakotausa.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask
			extends AsyncTask
	{
		/**
		 * doInBackground reads everything through this reference, so it has to be assigned before
		 * execute.
		 */
		Radio110033 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded entry stays so only while caching is enabled
									// and its file still exists; for example, a deleted file turns
									// the flag off.
									if (!(keepCached && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// When the current track is neither playing nor paused, its
									// state is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playingState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are reconciled with the files.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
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
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service is synced only when it has no playlist or its playlist matches the old
			// list; this check runs before playlist is replaced, so it compares against the
			// previous list.
			boolean loaded = "com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean syncService = false;
			if (loaded)
			{
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
					syncService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio110033_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// A loaded list always has its repeat mode set to OFF and its shuffle mode set
					// to the saved choice before it goes to the service and the adapter. It is
					// then saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
				return;
			}
			// When nothing could be loaded, the playlist is expanded again from the resource
			// arrays.
			if ("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
				return;
			}
			// Handled like a load, except the expanded list is not saved here, and the refresh
			// spinner is hidden at the end.
			if ("com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
					syncService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio110033_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			}
			// Only ERROR acts, and of its statuses only ERROR_EXPANDING does something: it hides
			// the spinner.
			if (!"com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.northdakotausa.Radio110033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
