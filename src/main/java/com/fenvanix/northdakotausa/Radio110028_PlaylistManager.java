/*
 * Runs playlist work on the IntentService worker thread, where each intent's action selects one of
 * load, expand, save or cancel, and every outcome is sent as a local broadcast inside the app.
 * Loading reads a saved file and accepts it only within a maximum age. Expanding builds a full
 * playlist from the static current playlist plus four string-array resources, and saving writes
 * the current playlist to a file. Every step records a PlaylistStatus in a volatile field and in
 * private shared preferences, which the static helpers read. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding returns.
 */
package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, expanding, and
 * saving a {@link Playlist} in a background thread.
 * 
 * @see IntentService
 */
public class Radio110028_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent picks its branch by comparing the intent action with these strings.
	 * ACTION_CANCEL is also caught earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.action.CANCEL";

	/**
	 * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT. The error and
	 * not-loaded broadcasts carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These are resource ids of the four string arrays read by the expand branch. A missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * This flag is ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFIX = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager.";
	/**
	 * This names the private preferences file that holds the "STATUS" key, written by setStatus
	 * and read by readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.fenvanix.northdakotausa.Radio110028.PlaylistManager";

	private LocalBroadcastManager broadcaster;

	/**
	 * This field is static, so it outlives any one service instance. The load and expand branches
	 * store their result here, and the expand and save branches read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is set only by a cancel intent and is never reset, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	public Radio110028_PlaylistManager() {
		super("Radio110028_PlaylistManager");
	}

	// A max age of 0 accepts the saved playlist regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component class makes the intent start this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio110028_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever the file is not accepted. A FileNotFoundException sets NOT_FOUND and
	 * any other IOException sets ERROR_LOADING. A too-old or future-dated file sets STALE. A
	 * cancelled or failed loader that throws nothing leaves the status as the caller set it. For
	 * example, with a max age of 86,400,000 ms and a file timestamp 7,200,000 ms before loadStart,
	 * the age is within range and the file is accepted. A timestamp after loadStart gives a
	 * negative age, which is rejected.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before reading, so the age is measured from when the
				// load began.
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = loadStart - loader.timestamp;
					if (maxAgeMillis <= 0
							|| (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new loader stored in the shared field. Because the status is
	 * SAVING at that point, onDestroy does not mark that loader cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes the value synchronously, so once this returns readStatus in another component
	 * sees the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name sent is the current field value, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no enum constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * An expand counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expand also counts as saving, because it may end by saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so it exists before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent localIntent) {
		if (localIntent != null) {
			final String action = localIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = localIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is 24*60*60*1000 = 86,400,000 ms,
				// one day. createLoadIntent always passes 0 instead.
				final long maxAgeMillis = localIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrives during the load wins even if a playlist was built. An
					// expander left cancelled by an earlier expand also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getCurrentPlaylist.
							Radio110028_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status, for example STALE or NOT_FOUND, tells receivers why nothing
						// was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist serves as a stub that supplies the id, the name and the
				// metadata for the expanded playlist.
				Playlist playlistStub = currentPlaylist;
				if (playlistStub != null) {
					String playlistId = playlistStub.id;
					int filesResId = localIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = localIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = localIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId= localIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = localIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveResults = !"".equals(filename) && localIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStub.id);
						return;
					} else if (playlistStub != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the stub's description, author, genre and
								// category before it expands the four arrays.
								Playlist.PlaylistExpander tempExpander = expander;
								tempExpander.description = playlistStub.description;
								tempExpander.author = playlistStub.author;
								tempExpander.genre = playlistStub.genre;
								tempExpander.category = playlistStub.category;
								newPlaylist = tempExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check runs after expand returns, so a result built while a cancel
					// arrived is discarded.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the stub, before currentPlaylist is replaced by
						// the expanded playlist.
						AudioService.onPlaylistExpanded(playlistStub);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// The save runs after the expanded broadcast, so listeners get EXPANDED first
					// and then SAVED or ERROR.
					if (saveResults) {
						savePlaylist(newPlaylist, filename);
					}
					return;
				} else {
					// With no current playlist to expand, the error broadcast carries only the
					// status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = localIntent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand has already handled the cancel by the time this queued intent
				// runs.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander while the worker is busy. stopSelf then ends the service, which runs
		// onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
