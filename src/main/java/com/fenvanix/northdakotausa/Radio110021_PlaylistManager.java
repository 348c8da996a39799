/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It reports each result
 * through local broadcasts and writes a status name to shared preferences, so the static helpers
 * can answer from any component. A load reads a cached file through Playlist.PlaylistLoader and
 * rejects it as stale past a maximum age. An expand builds a new playlist from the current one as
 * a template plus four string-array resources, and a save writes the current playlist to a file.
 * The static current playlist links these steps: expand and save need an earlier load, expand or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand so they act while the worker is
 * busy.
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

public class Radio110021_PlaylistManager 
extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread creates and runs them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance within the process and is shared by the
	 * getter, the setter and onHandleIntent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every success and error path broadcasts through it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Shared preferences holding the last status
	private static final String PREFS_NAME = 
			"com.fenvanix.northdakotausa.Radio110021.PlaylistManager";

	// Shared preferences key for the status
	private static final String PREF_STATUS = "STATUS";

	// Action prefixes

	// Common prefix of all actions
	private static final String ACTION_PREFIX = 
			"com.fenvanix.northdakotausa.Radio110021.PlaylistManager.";

	// Common prefix of all intent extras
	private static final String EXTRA_PREFIX = 
			"com.fenvanix.northdakotausa.PlaylistManager.extra.";

	// Broadcast actions
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	// Service actions
	private static final String SERVICE_ACTION_PREFIX = ACTION_PREFIX + "action.";

	// Broadcast actions

	// Error
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Playlist loaded
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	// Playlist not loaded
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	// Playlist expanded
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	// Playlist saved
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	// Service actions

	// Expand a playlist
	public static final String SERVICE_ACTION_EXPAND = SERVICE_ACTION_PREFIX + "EXPAND";
	
	// Load a playlist
	public static final String SERVICE_ACTION_LOAD = SERVICE_ACTION_PREFIX + "LOAD";

	// Save a playlist
	public static final String SERVICE_ACTION_SAVE = SERVICE_ACTION_PREFIX + "SAVE";
	
	// Cancel an operation
	public static final String SERVICE_ACTION_CANCEL = SERVICE_ACTION_PREFIX + "CANCEL";
	
	// Intent extras 

	// Playlist filename
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	
	// Playlist ID
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";

	// Max playlist age, in milliseconds; <=0 is infinity
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Resource ID for playlist file names
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	
	// Resource ID for track titles
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	// Resource ID for track descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	// Resource ID for track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Save after expanding?
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Status
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	
	// Creates the service with the name of its worker thread.
    public Radio110021_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent for each queued intent.
        super("Radio110021_PlaylistManager");
    }
	
	// Creates a playlist load action intent.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				SERVICE_ACTION_LOAD, null, context, 
				Radio110021_PlaylistManager.class);
		// A max age of 0 turns off the age check, so a cached file of any age is accepted, unlike
		// the one-day default used when the extra is absent.
		intent.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Tries to load the playlist from the file cache.  If the cache file 
	// doesn't exist or maxAge > 0 and the file is more than maxAge milliseconds
	// old, then null is returned.
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus status;
		Playlist pl = null;
		// Kept in a field so a cancel intent or onDestroy can mark this loader cancelled mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null with no new status, so the status stays
				// LOADING as set by onHandleIntent.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a timestamp 30 minutes old gives 1800000, which passes the default
					// limit of 86400000; a future timestamp gives a negative age and counts as
					// stale.
					final long loaderMaxAge = now - loader.timestamp;
					if (maxAge > 0 && (loaderMaxAge < 0 || loaderMaxAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller publishes the playlist as
						// current.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				this.setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				this.setStatus(status);
			}
		}
		return pl;
	}

	// Gets the current playlist status.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so it works without a running service instance; UNKNOWN is
		// returned when nothing was saved yet.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String statusStr;
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	// Gets the action prefix.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Sets the current playlist in the manager
	static void setCurrentPlaylist(Playlist pl) {
		Radio110021_PlaylistManager.currentPlaylist = pl;
	}
	
	// Saves the playlist to the given file.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
		// and no file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist for writing; onDestroy leaves this loader alone while the status is
		// SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Radio110021_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// The saved broadcast carries the filename so receivers know which file was written.
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	// Sets the playlist status.
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so broadcasts see the new status even if no
		// preferences are available.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_STATUS, status.name());
		// commit writes synchronously, so a getStatus call that follows sees the new value.
		editor.commit();
	}

	// Broadcasts a playlist manager error.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio110021_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so the receiver learns the cause of the error from this
		// extra.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio110021_PlaylistManager.currentPlaylist;
	}

	/**
	 * Is the playlist currently being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio110021_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// Is the playlist currently being expanded or loaded?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Radio110021_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Is the playlist currently being saved or expanded?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio110021_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts, so this must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is running, and an active expander is
		// cancelled, before the service is torn down.
		if (this.status != PlaylistStatus.SAVING && this.loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Each action first writes an in-progress status, so isLoadingOrExpanding and the other
		// helpers can see the work.
		if (SERVICE_ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			// The filename is checked only after the status is set to LOADING, so a bad request
			// leaves ERROR_LOADING in place of it.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist pl = this.loadPlaylist(filename, maxAgeMillisecs);
			boolean loaderCancelled, expanderCancelled;
			loaderCancelled = (this.loader != null && this.loader.isCancelled());
			expanderCancelled = (this.expander != null && this.expander.isCancelled());
			// Cancellation wins: even a playlist that was read is neither published as current nor
			// announced as loaded.
			if (this.cancelled || loaderCancelled || expanderCancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			} else {
				if (pl != null) {
					if (pl != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Radio110021_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the current playlist, which then serves
						// as the template for a later expand.
						Radio110021_PlaylistManager.currentPlaylist = pl;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent errorIntent = new Intent();
					errorIntent.setAction(Radio110021_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without an exception.
					errorIntent.putExtra(EXTRA_STATUS, this.status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
				return;
			}
		} else if (SERVICE_ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a current playlist as the template; without one the request fails at
			// once.
			Playlist template = Radio110021_PlaylistManager.currentPlaylist;
			if (template == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String templatePlaylistId = template.id;
			String filename;
			// The four resource IDs default to 0, which is not a valid resource ID, so callers
			// must supply each of them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding 
				= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist plToReturn = null;
			if (this.cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				this.broadcastError(null, template.id);
				return;
			} else {
				if (template != null) {
					final Resources res = getResources();
					if (res != null) {
						// Kept in a field so a cancel intent or onDestroy can stop it while expand
						// runs.
						this.expander = new Playlist.PlaylistExpander(
								template.id, template.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							// The expanded playlist takes the template's description, author,
							// genre and category.
							this.expander.description = template.description;
							this.expander.author = template.author;
							this.expander.genre = template.genre;
							this.expander.category = template.category;
							// The four arrays are passed side by side to expand; build then yields
							// the expanded playlist.
							plToReturn = this.expander.expand(
									files, titles, descriptions, types).build();
						}
					}
				}
			}
			
			// Report a cancellation if the expander was cancelled while running.
			if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, templatePlaylistId);
			} else if (plToReturn != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(template);
				if (plToReturn != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(Radio110021_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the template as current, so a later save
					// request writes the expanded one.
					Radio110021_PlaylistManager.currentPlaylist = plToReturn;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, plToReturn.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// Runs on the same worker thread after the expanded broadcast, so receivers
					// get EXPANDED before SAVED.
					savePlaylist(plToReturn, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, templatePlaylistId);
			}
		} else if (SERVICE_ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist or filename
			// exists.
			this.setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio110021_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (SERVICE_ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches a loader or expander that is busy on the worker thread.
		if (intent != null && SERVICE_ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			this.stopSelf();
		}
		// The cancel intent is still passed to the superclass, so it is queued and later reaches
		// the empty cancel branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
