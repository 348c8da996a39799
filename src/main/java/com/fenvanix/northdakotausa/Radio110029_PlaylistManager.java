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
 * IntentService that loads, expands and saves playlists on its single worker thread. Each step's
 * status is kept in memory and in shared preferences, and results go out as local broadcasts.
 */
public class Radio110029_PlaylistManager extends IntentService {

	/**
	 * Names of the actions, broadcasts and extras used by this service.
	 */
	private static final class Intents {

		/**
		 * The name of this service's worker thread.
		 */
		static final String NAME = "Radio110029_PlaylistManager";

		/**
		 * The common prefix of this service's names.
		 */
		static final String PREFIX = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.";

		/**
		 * The shared preferences where the service stores its status.
		 */
		static final String PREFS_NAME = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager";

		/**
		 * The action that tells the service to load a playlist from a file.
		 */
		public static final String ACTION_LOAD = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.LOAD";

		/**
		 * The action that tells the service to expand the current playlist.
		 */
		public static final String ACTION_EXPAND = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.EXPAND";

		/**
		 * The action that tells the service to save the current playlist to a
		 * file.
		 */
		public static final String ACTION_SAVE = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.SAVE";

		/**
		 * The action that tells the service to cancel its current work.
		 */
		public static final String ACTION_CANCEL = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.action.CANCEL";

		/**
		 * The broadcast that the service sends after loading a playlist.
		 */
		public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_LOADED";

		/**
		 * The broadcast that the service sends after expanding a playlist.
		 */
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

		/**
		 * The broadcast that the service sends after saving a playlist to a
		 * file.
		 */
		public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_SAVED";

		/**
		 * The broadcast that the service sends when it could not load the
		 * playlist from the file.
		 */
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		/**
		 * The broadcast that the service sends when there is an error or the
		 * operation was cancelled.
		 */
		public static final String BROADCAST_ERROR = "com.fenvanix.northdakotausa.Radio110029.PlaylistManager.broadcast.ERROR";

		/**
		 * The playlist file to load or save. This is a String extra of
		 * {@link #ACTION_LOAD}, {@link #ACTION_SAVE} and, when saving after
		 * expanding, {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_FILENAME = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";

		/**
		 * The maximum age allowed in newly-loaded playlists, in milliseconds.
		 * This is a long extra of {@link #ACTION_LOAD}.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";

		/**
		 * The resource ID of the array of files for expanded tracks. This is
		 * an int extra of {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_FILES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";

		/**
		 * The resource ID of the array of titles for expanded tracks. This is
		 * an int extra of {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";

		/**
		 * The resource ID of the array of descriptions for expanded tracks.
		 * This is an int extra of {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		/**
		 * The resource ID of the array of track types for expanded tracks.
		 * This is an int extra of {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		/**
		 * Indicates whether to save the playlist after expanding it. This is a
		 * boolean extra of {@link #ACTION_EXPAND}.
		 */
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/**
		 * The ID of the playlist that was loaded or expanded, returned as a
		 * String extra in the broadcasts.
		 * 
		 * @see #BROADCAST_PLAYLIST_LOADED
		 * @see #BROADCAST_PLAYLIST_EXPANDED
		 */
		public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";

		/**
		 * The status of the service, returned as a String extra in the error
		 * and not-loaded broadcasts.
		 */
		public static final String EXTRA_STATUS = "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";

	}

	/**
	 * The status is stored under this key as the PlaylistStatus constant's name, so renaming a
	 * constant changes what readStatus can parse.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Default maximum age of a loaded playlist, in milliseconds.
	 */
	private static final long DEFAULT_TIMEOUT = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist. transmitTracksLoaded and transmitTracksExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(final Context stateContext,
			final String filename) {
		final Intent intent = new Intent(Intents.ACTION_LOAD, null,
				stateContext, Radio110029_PlaylistManager.class);
		intent.putExtra(Intents.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(Intents.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Radio110029_PlaylistManager.currentPlaylist;
	}

	public static String getIntentPrefix() {
		return Intents.PREFIX;
	}

	/**
	 * Reads the persisted status, so any component with a Context can ask without binding to the
	 * service.
	 */
	static boolean isExpanding(final ContextWrapper stateContext) {
		return Radio110029_PlaylistManager.readStatus(stateContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper stateContext) {
		final PlaylistStatus status = Radio110029_PlaylistManager
				.readStatus(stateContext);
		// EXPANDING counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper stateContext) {
		final PlaylistStatus status = Radio110029_PlaylistManager
				.readStatus(stateContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(final ContextWrapper stateContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences state = stateContext.getSharedPreferences(
				Intents.PREFS_NAME, MODE_PRIVATE);
		if (state != null && state.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(state.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio110029_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These are written on the main thread by onStartCommand and onDestroy and read on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio110029_PlaylistManager() {
		super(Intents.NAME);
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Intents.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, because the broadcast reports whatever
		// status is current.
		intent.putExtra(Intents.EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(Intents.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Intents.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(final String filename,
			long filesTimeoutMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try {

				final long startTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// A negative age means the file's timestamp is later than the start time, and
					// it counts as stale. For example, with a one-day limit (86,400,000 ms), a
					// file modified 25 hours earlier has an age of 90,000,000 and is STALE. No
					// playlist is returned then.
					final long dataAge = startTimestamp - this.loader.timestamp;
					// see if the data is stale
					if (filesTimeoutMillis > 0 // > 0 means enable cache
					&& (dataAge < 0 || dataAge > filesTimeoutMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Only a load or an expansion is cancelled when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING) { // don't interrupt the save
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Intents.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				// handle the LOAD intent
				final String source = intent
						.getStringExtra(Intents.EXTRA_FILENAME);
				// The default applies only when the extra is absent. createLoadIntent always sends
				// 0.
				final long filesTimeoutMillis = intent
						.getLongExtra(Intents.EXTRA_MAX_AGE_MILLISECS,
								Radio110029_PlaylistManager.DEFAULT_TIMEOUT);
				Playlist loadingPlaylist = null;
				// A null or empty filename reports ERROR_LOADING rather than NOT_FOUND.
				if (source != null && !"".equals(source)) {
					loadingPlaylist = this.loadPlaylist(source,
							filesTimeoutMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED. Here && binds tighter than
					// ||.
					if (this.cancelled || this.loader != null
							&& this.loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled()) {
						// the user cancelled the operation
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(source, null);
					} else {
						if (loadingPlaylist != null) {
							this.transmitTracksLoaded(source, loadingPlaylist);
						} else {
							// the playlist could not be loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Intents.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Intents.EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(Intents.EXTRA_FILENAME,
									source);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// the client didn't send the file to load
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(source, null);
				}
			} else if (Intents.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// handle the EXPAND intent
				final Playlist playlist = Radio110029_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four resource IDs must be sent. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(
							Intents.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Intents.EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(
							Intents.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(
							Intents.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent
							.getStringExtra(Intents.EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filenameToSave) ? false
							: intent.getBooleanExtra(
									Intents.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						// the user cancelled the operation before it started
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						final Resources r = this.getResources();
						if (r != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = r
										.getStringArray(filesResId);
								final String[] titles = r
										.getStringArray(titlesResId);
								final String[] descriptions = r
										.getStringArray(descsResId);
								final String[] trackTypes = r
										.getStringArray(typesResId);
								this.expander.author = playlist.author;
								this.expander.genre = playlist.genre;
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								expandedPlaylist = this.expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
						// the user canceled the operation
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// update the audio service's playlist
							AudioService.onPlaylistExpanded(playlist);
							this.transmitTracksExpanded(expandedPlaylist);
							// The save runs only after the EXPANDED broadcast, so listeners see
							// the expansion before the status moves to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filenameToSave);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// there is no playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Intents.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, savePlaylist broadcasts
				// ERROR_SAVING.
				this.savePlaylist(Radio110029_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Intents.EXTRA_FILENAME));
			} else if (Intents.ACTION_CANCEL.equals(action)) {
				// the CANCEL intent is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL has to act here on the main thread. In onHandleIntent it would wait in the
			// queue behind the very work it is meant to stop.
			if (Intents.ACTION_CANCEL.equals(action)) {
				// handle the CANCEL intent
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Destroying an IntentService quits its worker looper, so queued intents that have
				// not started are dropped.
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued. onHandleIntent ignores it.
		final int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String destinationFile) {
		boolean success = false;
		if (playlist != null && destinationFile != null && !"".equals(destinationFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader, so a later CANCEL or onDestroy acts on this saving
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, destinationFile);
					// Success is set only when save returns without an IOException. Every other
					// path, including a null playlist or filename, ends in ERROR_SAVING.
					success = true;
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Intents.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Intents.EXTRA_FILENAME,
							destinationFile);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(destinationFile, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences state = this.getSharedPreferences(
				Intents.PREFS_NAME, MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously on the worker thread, so readStatus elsewhere sees
				// the new status before the next step runs.
				editor.commit();
			}
		}
	}

	private void transmitTracksExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Intents.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated before the broadcast, so receivers calling
			// getCurrentPlaylist get the expanded one.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(Intents.EXTRA_PLAYLIST_ID,
					expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void transmitTracksLoaded(final String filename,
			final Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Intents.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// see the loaded playlist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(Intents.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Intents.EXTRA_PLAYLIST_ID,
					loadedPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
