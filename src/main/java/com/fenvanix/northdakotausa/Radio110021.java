/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through action intents. The playlist is built straight from resource
 * arrays when it cannot be expanded. Otherwise Radio110021_PlaylistManager loads, expands and
 * saves it through service intents and reports back by local broadcast to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three receivers, and onStop undoes both; autoplay
 * waits until both the binding and the playlist exist. Row context menus lead to sharing, setting
 * a ringtone through a two-step permission flow, cache actions, and a track-info fetch. That fetch
 * shares pendingItem and pendingTask between dialog 3, which shows progress, and dialog 2, which
 * shows the result.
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

public class Radio110021 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set only when onToolbarSwatchReady receives a real color (not -1), and then painted behind
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even if no title view existed yet. It is saved in the
	 * bundle and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * nulled in onStop, so it is registered at most once per start.
	 */
	private LocalBroadcastManager localBroadcaster;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set true when a non-configuration instance is retained, and cleared again in every onPause.
	 */
	private boolean configChangePending;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceStarting marks a bindService
	 * call still waiting, so onStop unbinds if either flag is set.
	 */
	private boolean serviceBound;
	/**
	 * Null until the binding connects, so every use of the service checks it first.
	 * onServiceDisconnected does not clear it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The list the adapter shows. It is replaced by the service's own instance when the two match,
	 * and by the manager's copy after a load or expand broadcast.
	 */
	private Playlist playlist;
	/**
	 * True means the playlist goes through the manager service (load, expand, save) rather than
	 * being built once in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create that did not come from a notification; it is consumed by the
	 * first autoplay attempt.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefresh;
	private AudioCacheController pendingLoader;
	private MenuItem refreshMenuItem;

	/**
	 * True while dialog 2 is meant to be showing. It is saved in the bundle and reset by the
	 * dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getAppNameRes.
	 */
	int stationId = -1;
	/**
	 * Together with pendingTrackIndex, this holds a context-menu ringtone choice across the
	 * permission and settings round trips. -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;

	private Toast toast = null;
	/**
	 * Kept only if applyToolbarTheme finds no toolbar theme attribute; otherwise it is replaced at
	 * the end of onCreate.
	 */
	private int themeColor = Color.WHITE & ~(0x1 << 29);
	private int themeAccentColor = Color.WHITE & ~(0x1 << 29);
	/**
	 * Set just before bindService, so onStart does not bind twice while a connection is still on
	 * its way.
	 */
	private boolean serviceStarting = false;

	/**
	 * These flags gate both the context-menu entries and the handlers for groups 1 to 4. With
	 * ringtone, notification and alarm all false, groups 1 to 3 never appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private TextView currentTimeView;
	private boolean blinkVisible = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity.
	 * Task callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	private TextView trackTitleView;
	private SeekBar progressBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed by
	 * whichever of refreshList or onServiceConnected first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Contents of the track-info dialog. They are saved and restored through the bundle so the
	 * dialog can be refilled after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Each tick flips the current-time view between visible and invisible, giving the blink shown
	 * while paused. The Paused state and service binding start it; other states and onStop stop it
	 * and make the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position about once a second and reposts itself only while isPlaying is
	 * true, so the chain ends by itself after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						// On this branch position is -1, so the bar receives -1 here.
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) progressBar.postDelayed(progressRunnable, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) setCurrentTime(TimeFormat.format(position));
					else setCurrentTime("0:00");
					// With no seek bar, the repost goes through the time view instead; onStop
					// removes callbacks from both views.
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcaster must exist before onStart registers receivers on it.
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio110021_activity_title);

		// The player controls are inflated into the stub. NO_ID keeps the ids from the
		// radio_controls layout, so the button lookups below can find them.
		ViewStub playerStub = findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(View.NO_ID);
			View playerView = playerStub.inflate();
			if (playerView == null) playerStub.setVisibility(View.GONE);
		}

		// The buttons are looked up only after the stub is inflated.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the station id hasn't been fetched yet, so it is looked up only once.
		if (stationId == -1) stationId = AppUtils.getAppNameRes(this);
		// Becomes true if the dialog was showing or a fetch was in flight. The playlist load below
		// then passes a max age of 0 instead of one day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text goes straight back into the title view.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		int autoPlayTrackIndex = -1;
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayTrack = autoPlayTrackIndex;
		// Example: after a rotation savedInstanceState is non-null, so this is false. A cold
		// launch without the "fromNotification" extra gives true.
		autoPlayOnStart = savedInstanceState == null && fromNotification == false ? true : false;

		// Chooses how to get the playlist only when the manager is idle. If it is busy, its
		// broadcast will deliver the playlist later.
		if (Radio110021_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio110021_track_types, R.array.Radio110021_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the one-day max age sent to the manager's
				// LOAD action.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
                // Non-expandable path: the playlist is built right away from the resource arrays,
                // with the saved shuffle mode and repeat off.
                String playlistPath = "Radio110021" + "/";
                String playlistFileName = "radio_playlist_481913_504518_110021";
                playlistPath += playlistFileName;

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = playlistPath;
				// The result of fromResources is reassigned because the method returns the
				// expander used from here on.
				expander = expander.fromResources(this, R.array.Radio110021_track_files, R.array.Radio110021_track_titles, R.array.Radio110021_track_descriptions,
						R.array.Radio110021_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id that the service matches against.
                expander.id = getClass().getName();

				playlist = expander.build();

				// Attaches the adapter and may start autoplay if the service is already bound.
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flag; after recreation the restored value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio110021_track_types,
						R.array.Radio110021_track_files);
				needRefresh = playlistExpandable;
			}

			// Resumes the spinner for an expansion still in progress.
			if (Radio110021_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take its color from the theme instead of a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio110021_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio110021.activityHelper.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no swatch color, so the controls keep their background.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(titleColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
		case 2:
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling mid-fetch stops the task and clears pending state. removeDialog makes the
			// next showDialog(3) build a fresh dialog and run onPrepareDialog again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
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

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position once the dialog has been laid out
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// infoScrollY is 0 for newly fetched info and holds the saved
									// offset after recreation.
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Choice of source: live streams use StreamInfoTask, assets use AssetInfoTask on an
			// opened file descriptor, and anything else uses RemoteInfoTask on the uri.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// The stream is queried only when its uri is non-null and differs from
					// lastBadHtml. Otherwise the dialog opens with StreamInfo.empty(), so only the
					// title and description are set.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.Listener streamListener = new Radio110021StreamListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				// The same callback serves both the asset and the remote task.
				TrackInfoCallback trackListener = new Radio110021TrackInfoCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackListener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio110021" + "/radio_playlist_481913_504518_110021";
						// Folder "audio" with url "a.mp3" opens "audio/a.mp3". A null or empty
						// folder opens "a.mp3". Before the playlist is loaded, the expander's
						// folder is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio110021ShowTrackInfoTask(this, item));
						}
						return;
					}
				}

				RemoteInfoTask trackTask = new RemoteInfoTask(trackListener);
				pendingTask = trackTask;
				trackTask.execute(new String[] { item.uri });
				return;
			}

			// Reached when dialog 3 is prepared with no pending item, such as a recreated progress
			// dialog; an error task is posted instead.
			if (uiHandler != null) {
				uiHandler.post(new Radio110021ErrorTask(this));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch in flight and drops the item and service references before the
		// superclass tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null, so onCreate's getParcelable returns null and no fetch is
		// restored.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read live from the open dialog; otherwise the last stored
			// infoScrollY is written.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.share) {
			// Share text comes first from the service's now-playing text, then the current item's
			// uri for remote items, then the playlist's current item, and finally just the app
			// name.
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					if (trackTitle.equals(getString(R.string.no_track)) == false) {
						title = getString(R.string.listening_to, trackTitle);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					// Example: now-playing text "Song" on a remote item gives
					// listening_to("Song"), a space, then the uri.
					if (title.length() > 0) {
						title += " ";
					}

					title += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = getListeningText(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Saves the list position first, then asks the manager to rebuild the playlist.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with an icon, or removed entirely when
		// showShareAction is false.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		// The item is kept in a field so showRefreshAnimation and stopRefreshAnimation can expand
		// and collapse it. A request made before the menu existed is replayed here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAnimation();
			}
		} else {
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on each start so a changed preference takes effect.
		playerMode = PodcastPreferences.getPlayerMode(this);

		IntentFilter filter;

		// BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 3 is the same value this
		// screen writes to audioService.playerType everywhere.
		if (serviceBound == false && serviceStarting == false) {
			serviceStarting = true;
			Intent intent = new Intent("com.fenvanix.northdakotausa.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback broadcasts go to AudioServiceReceiver, which ignores them unless the service is
		// playing this activity's playlist.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.northdakotausa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcaster.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.northdakotausa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}

		// Has no effect until the service is bound and playing this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's status decides what happens: an EXPANDED status
		// re-expands, and a SAVED status reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio110021_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears it.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause so the list position and player state survive even if the process is
		// stopped.
		savePlaybackState();
		configChangePending = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (Radio110021_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, because serviceStarting is
		// checked too.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Ends the progress and blink chains, and leaves the time view visible for the next start.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
		if (progressBar != null) progressBar.removeCallbacks(progressRunnable);
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		// Nulling the views makes them be looked up again. It also lets updatePlaybackUi rewrite
		// the title, since it only sets the title while trackTitleView is null.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		if (view != null) {
			int controlId = view.getId();
			Intent intent;

			// Play first hands the service this playlist, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist.
			if (controlId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (controlId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (controlId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (controlId == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local cursor moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (controlId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (controlId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (controlId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
	 * The running info task and the item it describes. Both are cleared when the dialog opens,
	 * when the fetch is cancelled, when an asset fails to open, and in onDestroy.
	 */
	MetadataTask pendingTask;
	AudioItem pendingItem;

	/**
	 * The group id picks the action and the item id carries the track position, as added in
	 * onCreateContextMenu. Groups 1 to 3 are ringtone, notification and alarm, and double as
	 * permission request codes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int groupId = item.getGroupId();
		int controlId = item.getItemId();

		// An item id of -1 carries no track position, so the superclass handles it.
		if (controlId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
		case 1:
			if (ringtoneEnabled == false) break;

			// Setting a sound needs the write-settings grant first, then storage permission, which
			// setRingtoneWithPermission checks.
			if (canWriteSettings()) {
				setRingtoneWithPermission(1, controlId);
			} else {
				requestWriteSettingsPermission(1, controlId);
			}
			break;
		case 2:
			if (notificationSoundEnabled == false) break;

			if (canWriteSettings()) {
				setRingtoneWithPermission(2, controlId);
			} else {
				requestWriteSettingsPermission(2, controlId);
			}
			break;
		case 3:
			if (alarmSoundEnabled == false) break;

			if (canWriteSettings()) {
				setRingtoneWithPermission(3, controlId);
			} else {
				requestWriteSettingsPermission(3, controlId);
			}
			break;
		case 4:
			if (shareEnabled == false) break;
			// Shares the listening text for the chosen row, falling back to the app name when that
			// text is empty.
			String title = "";
			intent = null;

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(controlId);
				if (currentItem != null) {
					title = getListeningText(currentItem);

					if (title.length() == 0) {
						title = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
					}

					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (intent != null) startActivity(intent);
			break;
		case 6:
			if (playlist != null) {
				AudioItem tappedItem = playlist.getItem(controlId);
				if (tappedItem != null) {
					tappedItem.type.isLiveStream();
					// onPrepareDialog for dialog 3 starts the fetch for this pendingItem.
					pendingItem = tappedItem;
					showDialog(3);
				}
			}
			break;
		// Download-then-play: builds a PendingIntent for the audio service's PLAY action and hands
		// it to the cache service to send once the download is done. Live streams and items that
		// can't be downloaded are skipped.
		case 11:
			AudioItem cachedItem = null;

			if (playlist != null) {
				cachedItem = playlist.getItem(controlId);
				if (cachedItem != null && cachedItem.isDownloadable() && cachedItem.type.isLiveStream() == false) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = cachedItem.title;

					Intent playIntent = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", controlId);
					playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					String actionPrefix = Radio110021_PlaylistManager.getActionPrefix();
					playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

					if (trackTitle != null && trackTitle.isEmpty() == false) {
						playIntent.putExtra("com.fenvanix.northdakotausa.extra.TITLE", trackTitle);
					}

					// A second PendingIntent lets the player reload the saved playlist file by
					// itself.
					Intent pmIntent = Radio110021_PlaylistManager.createLoadIntent(this,
							"Radio110021_playlist.json");

					PendingIntent pmPendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), pmIntent, 0);
					playIntent.putExtra("com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);

					// Extras don't take part in PendingIntent matching, so a separate request code
					// keeps this one apart from earlier play intents.
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);

					if (playPendingIntent != null) {
						// When the cache service is bound it is called directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(cachedItem.uri, false, true,
									playPendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", cachedItem.uri);
							cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(cacheIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only: like case 11 but with AUTOPLAY false and no play intent.
		case 12:
			if (playlist != null) {
				cachedItem = playlist.getItem(controlId);
				if (cachedItem != null && cachedItem.isDownloadable() && cachedItem.type.isLiveStream() == false) {
					if (cacheService != null) {
						cacheService.download(cachedItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.fenvanix.northdakotausa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", cachedItem.uri);
						cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one the selection does nothing.
		case 13:
			if (playlist != null) {
				AudioItem cancelledItem = null;
				if (cacheService != null) {
					cancelledItem = playlist.getItem(controlId);
					if (cancelledItem != null) {
						cacheService.cancelDownload(cancelledItem.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(controlId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause is sent only when this row is the current track of the playlist the service holds.
		case 16:
			if (audioService != null && playlist != null) {
				boolean playingThisTrack = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(controlId);
				if (playingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean playingThisTrack = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(controlId);
				if (playingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Resets saved progress to 0. If this row is playing it is stopped first, and the list
		// redraws so its progress display updates.
		case 18:
			if (audioService != null && playlist != null) {
				boolean bookmarksChanged = false;
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;
				boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(controlId);
				if (playingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(controlId), 0);
					}
					bookmarksChanged = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(controlId), 0);
					bookmarksChanged = true;
				}

				if (bookmarksChanged) {
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, directly or through a DELETE intent when the cache service
		// isn't bound.
		case 19:
			if (playlist != null) {
				AudioItem deletedItem = playlist.getItem(controlId);
				if (deletedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(deletedItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.fenvanix.northdakotausa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.northdakotausa.extra.FROM_URI", deletedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click with no adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || playlist.isValidIndex(position) == false) return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// The ringtone entry also needs telephony hardware.
			if (isPhoneAvailable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationSoundEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Radio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the system write-settings screen. On return the
		// grant is checked again, and only then does the pending choice continue.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * volatile, so a write from any thread is seen by later reads on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Example: lastBadHtml "u1" with html "u2" gives true, "u1" gives false, and null html always
	 * gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	@Override
	@SuppressWarnings("incomplete-switch")
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the context-menu groups and map to ringtone, notification and
		// alarm. setRingtone needs pendingTrackIndex, so the clearing below must stay after the
		// switch.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The choice is stored before the dialog so onActivityResult can resume it after the
		// settings screen.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only OK opens the settings screen for this package, with request code
						// 50. Any other button, or cancelling, clears the pending choice.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvanix.northdakotausa"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (M) there is no runtime write-settings grant, so the check always
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage permission is checked after write-settings. The request uses the group id as
		// request code so onRequestPermissionsResult can map it back.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, the user confirms first; the request then uses the stored
			// permissionRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio110021.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);

									break;
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Already granted: the sound is set at once and the pending choice cleared.
			int ringtoneType = RingtoneManager.TYPE_RINGTONE;

			switch (requestCode) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRingtone(trackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(trackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setRingtone(trackIndex, ringtoneType);
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist. It is stored as the enum
	 * name because getPlaylistMode reads it back with valueOf; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only while the service is playing
		// this activity's playlist.
		final boolean showPlayPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyToolbarTheme(int color) {
		// -1 takes the primary color of the toolbar theme, if one resolves; any other value is
		// used as given.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else themeColor = color;

		themeAccentColor = themeColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
		}

		ImageView controlView;

		controlView = findViewById(R.id.play);
		if (controlView != null) {
			// SRC_IN tints the button icons with the theme color.
			controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = findViewById(R.id.pause);
		if (controlView != null) {
			controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		controlView = findViewById(R.id.stop);
		if (controlView != null) {
			controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds an empty playlist shell, with folder, modes and id, as the manager's current
	 * playlist. It then sends EXPAND with the resource array ids; the result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio110021_PlaylistManager.class);

		expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio110021" + "/radio_playlist_481913_504518_110021";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio110021_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110021_track_files);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110021_track_titles);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio110021_track_descriptions);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110021_track_types);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110021_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAnimation();
	}

	private void refreshList() {
		// Creates the adapter the first time and only swaps its playlist afterwards, then scrolls
		// to the row saved by savePlaybackState.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio110021);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs both a playlist and a bound service. An explicit track beats
		// start-of-list, and either plays only when the service is stopped, or paused on another
		// playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && isCurrentPlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && isCurrentPlaylist == false)) {
					playTrack(0);
				}
			} else return;

			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvanix.northdakotausa" + ".AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * Enum.valueOf throws if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) result = Playlist.ShuffleMode.valueOf(modeName);

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void savePlaybackState() {
		// Saves the first fully visible row (-1 becomes 0), plus the player state and current
		// index when a playlist exists, in the activity's own preferences.
		int firstVisibleItem = 0;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) firstVisibleItem = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;

			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		// A single Toast is reused, so quick messages replace each other instead of queueing.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private String getListeningText(AudioItem item) {
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)",
		// followed by a space and the uri for remote items. Without a title only the uri is used,
		// and the result is wrapped in listening_to.
		String text = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			final String title = item.title;
			final String album = item.album;
			final String artist = item.artist;
			final String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {
				text = title + " ";
				text += "(";

				if (hasAlbum) {
					text += album;
					if (hasArtist) text += ", " + artist;
					if (hasYear) text += ", " + year;
				} else if (hasArtist) {
					text += artist;
					if (hasYear) text += ", " + year;
				} else if (hasYear) text += year;

				text += ")";
			} else text = title;

			if (item.isRemote()) {
				if (text.length() > 0) text += " ";
				final String url = item.uri;
				text += url;
			}
		} else if (item != null) {
			final String url = item.uri;
			if (url != null && url.length() > 0) {
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent =
				new Intent("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.action.LOAD", null,
						this, Radio110021_PlaylistManager.class);

		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110021_playlist.json");
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.action.SAVE",
				null, this, Radio110021_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", "Radio110021_playlist.json");
		// The playlist is set on the manager before the intent is sent, so the SAVE action has it
		// to write.
		Radio110021_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPhoneAvailable() {
		// Counts as available unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager
		// also counts as available.
		boolean phoneAvailable = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			int phoneType = tm.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = false;
			}
		}

		return phoneAvailable;
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Clears the pending fetch right away. It then removes the progress dialog on the UI thread,
	 * fills the info fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String dataText = "";
					// StreamInfo.empty() is compared by reference. Only real results add the
					// stream title, after two line separators, and the listener and bitrate lines.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String lineSep = System.getProperty("line.separator");
						String titleText = "";
						if (streamInfo.getStreamTitle().length() > 0) {
							titleText = item.title + lineSep + lineSep;
							infoTitle = titleText = titleText + streamInfo.getStreamTitle();
						} else {
							infoTitle = item.title;
						}

						dataText = "";
						int resId = streamInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						dataText += getString(resId) + lineSep;
						resId = R.string.metadata_current_listeners;
						dataText += getString(resId, streamInfo.currentListeners,
								streamInfo.uniqueListeners) + lineSep;
						resId = R.string.metadata_peak_listeners;
						dataText += getString(resId, streamInfo.peakListeners) + lineSep;
						resId = R.string.metadata_max_listeners;
						dataText += getString(resId, streamInfo.maxListeners) + lineSep;
						resId = R.string.metadata_bitrate;
						dataText += getString(resId, streamInfo.bitrate);
					} else {
						infoTitle = item.title;
					}

					infoShoutcast = dataText;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for stream info.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setCurrentTime(String timeText) {
		// The view is looked up lazily because onStop drops references and the controls come from
		// an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded before the view check, so the text is saved even when no title
		// view exists.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void playTrack(int trackIndex) {
		// The index moves before the item check, so an index the adapter can't resolve still moves
		// the cursor and then returns without playing.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.northdakotausa.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Nulling the title view lets updatePlaybackUi write the new now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the play intent itself is used to bind; otherwise
			// the UI refreshes at once.
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Only the three RingtoneManager types used here are valid; anything else throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so this needs external storage to
		// be mounted.
		boolean readable = "mounted".equals(Environment.getExternalStorageState());

		if (readable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;

				if (item != null) {
					// Live streams can't become sounds, and a phone ringtone also needs telephony
					// hardware.
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						String messageText = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
						return;
					} else if (RingtoneManager.TYPE_RINGTONE == ringtoneType) {
						if (isPhoneAvailable() == false) {
							String resString = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, resString, Toast.LENGTH_LONG).show();

							return;
						}
					}

					// SetRingtoneService gets the item, the playlist folder and the type;
					// SetRingtoneReceiver is registered for its result broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					int resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			} else {
				int resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String resString
					= getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, resString, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void showRefreshAnimation() {
		// If the menu isn't built yet, the request is stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and playing this activity's playlist.
		if (audioService == null || isPlayingCurrentPlaylist() == false) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			String timeText = position != -1 ? TimeFormat.format(position) : "0:00";
			setCurrentTime(timeText);
			if (audioService.isPlaying() && currentTimeView != null) {
				// Any queued tick is removed before posting, so only one progress chain runs.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		} else setCurrentTime("0:00");

		final boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Tries to keep the service's current track selected in the loaded list: by its
				// stored index if that still points at the playing item, otherwise by item, then
				// by uri.
				Playlist.ensureLoaded();

				if (servicePlaylist.sameAs(playlist) == false) {
					if (servicePlaylist.matches(loadedPlaylist) == false) {
						// A service playlist that matches neither copy is left alone.
						return;
					}

					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1
							|| AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = loadedPlaylist.indexOf(currentItem);
							if (serviceTrack == -1) {
								serviceTrack = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(serviceTrack)) loadedPlaylist
							.setCurrentIndex(serviceTrack);
				}

				// The loaded list takes on the service's playback state before the service
				// receives it.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Matches cache records against files on disk and against the player's state. It returns true
	 * when the list must redraw. doInBackground reads the activity's fields through activity from
	 * a worker thread.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Radio110021 activity;

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean updateList = (Boolean)result;

			// A cancelled task never touches the list.
			if (isCancelled() == false && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean isUserCacheOn = CacheSettings.isCacheEnabled();
				boolean isUserAutoDownloadOn = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so the
					// match below always has an item to compare.
					AudioItem currentServiceTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; trackIndex++) {
						AudioItem playlistTrack = activity.playlist.getItem(trackIndex);

						if (playlistTrack != null) {
							String audioUrl = playlistTrack.uri;
							boolean isSameAsCurrentServiceTrack = playlistTrack.matches(currentServiceTrack);

							if (activity.cacheService.contains(audioUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(audioUrl);
								// A record marked downloaded whose file is gone, or whose file is
								// not checked because the user turned the cache off, is marked not
								// downloaded.
								if (item.downloaded) {
									boolean exists = false;
									if (isUserCacheOn && activity.cacheService != null) {
										String fileName = item.fileName;
										if (fileName != null && fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(fileName);
											exists = new File(filePath).exists();
										}
									}

									if (exists == false) {
										activity.cacheService.setDownloaded(audioUrl, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (isUserCacheOn && activity.cacheService != null) {
										String fileName = item.fileName;
										if (fileName != null && fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(fileName);
											exists = new File(filePath).exists();
										}
									}

									if (exists) {
										activity.cacheService.setDownloaded(audioUrl, true);
									} else {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued items start downloading when auto-download is on. A
								// PLAYING or STREAMING mark on any track other than the service's
								// current one is reset to STOPPED.
								if (isUserAutoDownloadOn && state == CacheItem.CacheState.QUEUED) {
									if (playlistTrack.isDownloadable()
											&& playlistTrack.type.isLiveStream() == false) {
										activity.cacheService.download(playlistTrack.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (isCurrentPlaylist == false || isSameAsCurrentServiceTrack == false) {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							CacheItem.CacheState newState;

							// The service's current track is marked STREAMING, PLAYING or PAUSED;
							// when it is stopped the marks stay as they are.
							if (isCurrentPlaylist && isSameAsCurrentServiceTrack) {
								AudioCacheService cacheService;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								cacheService.setStatus(audioUrl, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run.
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String audioUrl = item.uri;

							if (activity.cacheService.contains(audioUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (isUserCacheOn && activity.cacheService != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(fileName);
											exists = new File(filePath).exists();
										}
									}

									if (exists == false) {
										activity.cacheService.setDownloaded(audioUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (isUserCacheOn && activity.cacheService != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(fileName);
											exists = new File(filePath).exists();
										}
									}

									if (exists) {
										activity.cacheService.setDownloaded(audioUrl, true);
									} else {
										activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * On connect it takes the service from the binder's reference, then sets the shared cache file
	 * and loads this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			String fileName = "audio_cache.dat";
			cacheService.setCurrentFile(fileName);
			fileName = "Radio110021" + "_" + "cache.dat";
			cacheService.loadCache(fileName);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Refreshes the UI and restarts the blink if playback is paused on this playlist. It then
		// reconciles playlists: an empty service takes ours, and a matching one gives us its
		// instance, so both share one object.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist == null || audioService == null) {
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.matches(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// Autoplay waits for the binding because playTrack needs audioService. An explicit
			// track index wins over start-of-list autoplay, and both flags are used up here.
			// Either starts only when the service is stopped, or paused on another playlist.
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && isCurrentPlaylist == false);
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				if (canAutoPlay) playTrack(0);
				autoPlayOnStart = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still refers to the old instance.
			serviceBound = false;
		}
	};

	public class AudioServiceReceiver
			extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false) {
				return;
			} else if ("com.fenvanix.northdakotausa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.northdakotausa.extra.STATE");
				intent.getIntExtra("com.fenvanix.northdakotausa.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a null or unknown state name.
				AudioService.PlaybackState state
						= AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				case Stopped:
					if (progressBar == null) {
						progressBar = findViewById(R.id.seekbar);
					}

					if (progressBar != null) {
						progressBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// On stop the title is blanked, unless it is already the no_track text.
					if (statusText != null && statusText.equals(getString(R.string.no_track))
							== false) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (progressBar != null) {
						progressBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Playing:
					// updatePlaybackUi restarts the progress ticker for the new playback.
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}

				// Each state change redraws the list so row state marks follow.
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter
						= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int seekPosition =
							intent.getIntExtra("com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);

					String timeText = TimeFormat.format(seekPosition);
					setCurrentTime(timeText);
				} else {
					int position = intent.getIntExtra(
							"com.fenvanix.northdakotausa.extra.SEEK_POSITION", 0);
					String timeText = TimeFormat.format(position);
					setCurrentTime(timeText);
				}
			} else if ("com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle =
						intent.getStringExtra("com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title is already no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvanix.northdakotausa.broadcast.ERROR".equals(action)) {
				String errorText
						= intent.getStringExtra("com.fenvanix.northdakotausa.extra.ERROR_MESSAGE");

				// The service's error message replaces the title.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		public SetRingtoneReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenvanix.northdakotausa.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean isLoaded =
					"com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

			if (isLoaded) {
				boolean playingServiceItem = false;
				// Worked out before playlist is replaced, so it compares the service against the
				// old list: true if the service has no playlist or matches it.
				if (audioService != null) {
					playingServiceItem = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null playlist from the manager leaves the screen unchanged.
				Playlist loadedPlaylist = Radio110021_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist == null) {
					return;
				}

				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshList();
				// Written back through SAVE so the manager holds the adopted copy.
				savePlaylist();
				if (playingServiceItem) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updatePlaybackUi();

				if (audioService != null && isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingServiceItem = false;
				if (audioService != null) {
					playingServiceItem = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio110021_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No save follows here; the EXPAND request carried SAVE_AFTER_EXPANDING set to
					// true.
					syncServicePlaylist(playlist);

					refreshList();
					if (playingServiceItem) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.fenvanix.northdakotausa.Radio110021.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expanding error changes the screen, by stopping the spinner. Save
					// and load errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}
}
