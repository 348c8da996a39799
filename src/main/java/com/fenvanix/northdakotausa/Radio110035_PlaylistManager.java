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
 * Manages playlist processing on a background thread.
 */
public class Radio110035_PlaylistManager extends IntentService {

	// This gets set when a playlist is loaded or expanded
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; readStatus reads the persisted copy instead of this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	// These are needed to support cancelling of loading and expansion
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
	 * class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio110035_PlaylistManager() {
		super("Radio110035_PlaylistManager");
	}

	/**
	 * Returns the prefix of the actions and broadcasts of this IntentService.
	 *
	 * @return String identifying this IntentService
	 */
	public static String getActionPrefix() {
		// The trailing dot lets the "action." and "broadcast." suffixes be appended directly.
		// readStatus and writeStatus strip it to get the preferences file name. Extras use a
		// different prefix without "Radio110035", so don't build their keys from this.
		return "com.fenvanix.northdakotausa.Radio110035.PlaylistManager.";
	}

	/**
	 * Creates and returns an Intent that invokes this IntentService to load a playlist.
	 *
	 * @param context used to initialize the Intent
	 * @param filename Name for the playlist to load
	 * @return Intent that invokes this IntentService to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the literal compared in onHandleIntent, or the intent is
		// silently ignored.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio110035_PlaylistManager.class);
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);

		// A maximum age of zero turns off the staleness check
		intent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Creates a Playlist by loading from a file.
	 *
	 * @param filename Name of file to load
	 * @param maxAgeMilliSecs If the loaded playlist is older than the specified number
	 *   of milliseconds, it won't be returned
	 * @return Playlist object corresponding to loaded file or null if the file could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null on staleness, a missing file, an I/O error, cancellation or failure. Callers
		// tell these apart through the written status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled
					return null;

				} else {
					// Check for staleness
					long age = now - loader.timestamp;

					// For example, with the default one-day limit of 86400000 ms, a playlist
					// stamped 90000000 ms before now is stale. A limit of 0 or less accepts any
					// age.
					if (maxAgeMilliSecs > 0 && (age < 0 ||  age > maxAgeMilliSecs)) {
						// The playlist is too old or the system clock is set to sometime in the
						// past, which we'll interpret as meaning that the playlist is too old
						writeStatus(PlaylistStatus.STALE);

					} else {
						// Only a fresh playlist reaches the listener. currentPlaylist is not set
						// here; onHandleIntent sets it after its cancellation check.
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so this catch must come first; swapping
				// the two catches does not compile.
				writeStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns true if this IntentService is expanding a playlist that was just loaded.
	 *
	 * @param context used to access storage
	 * @return true if this IntentService is expanding a playlist that was just loaded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if this IntentService is currently loading a playlist or is in the process of
	 * expanding one.
	 *
	 * @param context used to access storage
	 * @return true if this IntentService is loading a playlist or expanding one
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if this IntentService is saving a playlist. If this IntentService is
	 * in the process of expanding a playlist this method will also return true.
	 *
	 * @param context used to access storage
	 * @return true if this IntentService is saving a playlist or expanding one
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the currently loaded Playlist or null if there isn't one.
	 *
	 * @return the currently loaded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the globally accessible playlist.
	 *
	 * @param playlist Playlist to set as the currently loaded Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio110035_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored name no longer matches an enum constant, for example after renaming one.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (mPrefs != null && mPrefs.contains("STATUS")) {
			String statusName =
					mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Saves the specified Playlist object to a file.
	 *
	 * @param playlist Playlist object to save
	 * @param filename File name of where to save the Playlist object
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is an error. A null filename is then simply left out of the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			// SAVING is written before saving so onDestroy leaves this loader running instead of
			// cancelling it.
			writeStatus(PlaylistStatus.SAVING);
			// This replaces any loader from an earlier load, so a CANCEL now acts on the save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);

				} catch (IOException ex) {
					ex.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first so broadcastError reports the new status. commit writes
	 * synchronously, so readStatus from another component sees the value once this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences mPrefs = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * STATUS is always included, so writeStatus must run before this. FILENAME and PLAYLIST_ID are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcaster is set before any handler
		// uses it.
		broadcaster = LocalBroadcastManager.getInstance(this); // Broadcasts from it stay in this process
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here on the main thread. onHandleIntent processes intents one at
		// a time, so a queued CANCEL would only run after the current job ends.
		if (intent != null && "com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A running save is allowed to finish when the service is destroyed; a running load or
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cleanup
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles intents corresponding to commands for loading, expanding, or saving playlists
	 * on background threads.
	 *
	 * @param intent Passes parameters to playlist handlers (e.g., filenames, constants, etc.)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so isLoading reports true for the whole load.
				writeStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit is one day: 24 × 60 × 60 × 1000 = 86400000
				// ms. createLoadIntent passes 0 instead, which turns the check off.
				long maxAgeMilliSecs =
						intent.getLongExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;

				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}

				// This is checked before the result, so a cancelled run reports CANCELLED_LOADING
				// even if a playlist was produced.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is set before the broadcast so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the last status written, such as NOT_FOUND or STALE from
					// loadPlaylist.
					broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}

			} else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist orig = null, playlist = null;
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first. If it is null, the result is ERROR_EXPANDING with no playlist id.
				orig = currentPlaylist;

				if (orig != null) {
					// All four resource ids must be supplied. The default of 0 is not a valid id,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveFile = false;
					String filename = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveFile = intent.getBooleanExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;

					} else if (orig != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(orig.id,
									orig.name);

							if (expander != null) {
								String[] files =
										res.getStringArray(filesResId);
								String[] titles =
										res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);

								// The expander is built from only the id and name, so the
								// remaining metadata is copied over from the original.
								expander.description = orig.description;
								expander.author = orig.author;
								expander.category = orig.category;
								expander.genre = orig.genre;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after expand because a CANCEL from the main thread can
					// interrupt the expansion.
					if (cancelled || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// The listener receives the playlist as it was before expansion;
						// currentPlaylist switches to the expanded one below.
						AudioService.onPlaylistExpanded(orig);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (saveFile) {
							savePlaylist(playlist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, orig.id);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again itself. If currentPlaylist is null, the status
				// ends as ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME"));

			} else if ("com.fenvanix.northdakotausa.Radio110035.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
}
