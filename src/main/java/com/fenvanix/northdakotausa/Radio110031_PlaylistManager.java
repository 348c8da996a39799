package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.northdakotausa.Playlist.PlaylistExpander;
import com.fenvanix.northdakotausa.Playlist.PlaylistLoader;
import com.fenvanix.northdakotausa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel actions one at a time on its worker
 * thread. Each status change is also written to shared preferences, so other components can query
 * it through the static helpers.
 */
public class Radio110031_PlaylistManager extends IntentService {
	
	// *********************************************************************************************
	// ***** Members
	
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	private volatile boolean cancelled;
	

	// *********************************************************************************************
	// ***** Constants
	
	/** The qualified name used for actions and preferences. */
	final private static String CLASS_AND_PACKAGE = "com.fenvanix.northdakotausa.Radio110031.PlaylistManager";
	
	/**
	 * Broadcast actions are built from this prefix too, so receivers must match these exact
	 * strings.
	 */
	public static String getActionPrefix() {
		return CLASS_AND_PACKAGE + ".";
	}

	final private static String PREFS_NAME = CLASS_AND_PACKAGE;
	final private static String PREFS_KEY_STATUS = "STATUS";

	final private static String ACTION_PREFIX = getActionPrefix();
	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use a different prefix from actions. Senders and receivers must both go through these
	 * constants.
	 */
	final private static String EXTRA_PREFIX = "com.fenvanix.northdakotausa.PlaylistManager.extra.";
	final private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio110031_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return(result);
	}	
	
	
	// *********************************************************************************************
	// ***** Methods
	
	/*
	 * Constructor
	 */
	public Radio110031_PlaylistManager() {
		super("Radio110031_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the status set to that
	 * reason. It also returns null when the loader ends cancelled or finished, and then the status
	 * is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMilliseconds) {
		Playlist result = null;
		
		loader = new PlaylistLoader();
		
		if (null != loader)
		{
			try {
				// Time the loading
				long timeNowLoading = System.currentTimeMillis();

				// Load the playlist
				loader.load(this, filename);

				// If the load wasn't cancelled
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Compute the age of the stream
					long age = (timeNowLoading - loader.timestamp);

					// A max age of zero or less skips the age check entirely.
					if (0 < maxFileAgeMilliseconds) {
						// If either the age is negative (meaning the computation was bogus, or the device clock was moved) or
						// the age is greater than the max age
						if (age < 0 || age > maxFileAgeMilliseconds) {
							// Return that the stream was stale
							setStatus(PlaylistStatus.STALE);
							return(result);
						}
					}

					// Build the data structure
					result = loader.createPlaylist(this);

					// Show success
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);

				}

			} catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(result);
	}
	
	/**
	 * Reflects the last status written by any instance, or UNKNOWN if none was ever written. The
	 * stored string must be a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != sp)
		{
			// If we've already created the preferences
			if (sp.contains(PREFS_KEY_STATUS)) {
				// Get the status from the preferences
				result = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(result);
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;		
	}

	/**
	 * A null or empty filename, or an IOException, leads to ERROR_SAVING and an error broadcast.
	 * Success broadcasts PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Create an intent
					Intent intent = new Intent();
					if (null != intent) {
						// Set the action
						intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
						// Set the mandatory category
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Put the filename in the intent
						intent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(intent);
					}
					// Returning here keeps a successful save from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	
	// *************************************************************************
	// ***** Public

	static Playlist getSharedPlaylist() {
		return(sharedPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	
	// *********************************************************************************************
	// ***** Overrides *****

	@Override
	public void onCreate() {
		super.onCreate();

		// Set up before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (null != intent) {
			// Get the action
			String action = intent.getAction();

			// If we should load a playlist
			if (ACTION_LOAD.equals(action)) {
				// Show loading
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent. createLoadIntent always sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default is 1 day
				
				if (null != filename && !"".equals(filename)) {
					// Load the playlist synchronously in the context of this service using maximum file cache age
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// If the service was not cancelled
					if (!cancelled) {
						// If the loader or the expander was cancelled
						if (null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (null != playlist) {
								// Create an intent
								Intent broadcastIntent = new Intent();
								if (null != broadcastIntent) {
									// Set the action
									broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
									// Set the mandatory category
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Keep the loaded playlist as the shared playlist
									sharedPlaylist = playlist;								
									// Put the filename in the intent
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									// Put the playlist id in the intent
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									// Broadcast the intent
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								// Create an intent
								Intent broadcastIntent = new Intent();
								if (null != broadcastIntent) {
									// Set the action
									broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
									// Set the mandatory category
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Put the status in the intent
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									// Put the filename in the intent
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									// Broadcast the intent
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Show expanding
				setStatus(PlaylistStatus.EXPANDING);

				// Reference the shared playlist into a local variable
				Playlist sharedPlaylist = Radio110031_PlaylistManager.sharedPlaylist;
				// If the shared playlist isn't null
				if (null != sharedPlaylist) {
					String playlistId = sharedPlaylist.id;
					boolean shouldSave = false;
					String filename = "";
					Playlist expandedPlaylist = null;

					// Extract the resource IDs from the extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Extract the filename to save
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// If the filename isn't empty and
					// The save after expanding extra is true
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					} else {

						// If there is a shared playlist
						if (null != sharedPlaylist) {
							// Get the resources
							Resources res = getResources();
							// If there are resources
							if (null != res) {
								// Create an expander
								expander = new PlaylistExpander(sharedPlaylist.id,
										sharedPlaylist.name);
								if (null != expander) {

									// Get the arrays to append
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// The shared playlist's description, author, genre and
									// category are handed to the expander.
									expander.author = sharedPlaylist.author;
									expander.description = sharedPlaylist.description;
									expander.genre = sharedPlaylist.genre;
									expander.category = sharedPlaylist.category;

									// Expand the shared playlist
									expandedPlaylist = expander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expansion because a cancel from the main thread may arrive
					// while expand runs.
					if (cancelled || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != expandedPlaylist) {
							// Show expanded
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the playlist as it was before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(sharedPlaylist);

							// If there is an expanded playlist
							if (null != expandedPlaylist) {
								// Create an intent
								Intent broadcastIntent = new Intent();
								if (null != broadcastIntent) {
									// Set the action
									broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
									// Set the mandatory category
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Keep the expanded playlist as the shared playlist
									Radio110031_PlaylistManager.sharedPlaylist = expandedPlaylist;								
									// Put the playlist ID in the intent
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									// Broadcast the intent
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								// If we should save the playlist to disk
								if (shouldSave) {
									// Save the expanded playlist
									savePlaylist(expandedPlaylist, filename);
								}
							}
						} else {
							// Show expanding error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Show saving
				setStatus(PlaylistStatus.SAVING);
				// Save the shared playlist to disk
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(PREFS_KEY_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status as the reason. The filename and playlist ID are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create an intent
		Intent intent = new Intent();
		if (null != intent) {
			// Set the action
			intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
			// Set the mandatory category
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Put the status in the intent
			intent.putExtra(EXTRA_STATUS, status.name());
			// If there is a filename
			if (null != filename) {
				// Put the filename in the intent
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			// If there is a playlist ID
			if (null != playlistId) {
				// Put the playlist ID in the intent
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			// Get the action
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancelled
				cancelled = true;
				
				// Cancel the loading
				if (null != loader) {
					loader.state = LoaderState.CANCELLED;
				}

				// If there is an expander 
				if (null != expander) {
					// Cancel expansion
					expander.cancel();
				}
				// The cancelled flag stays true for any intents still queued on this instance.
				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}

}
