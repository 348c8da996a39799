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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Status is also written to SharedPreferences, so the static queries work without a running
 * instance. Results go out through LocalBroadcastManager, so only receivers in this process get
 * them.
 */
public class Radio110020_PlaylistManager extends IntentService {
	
	// -------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------

	// Actions that can be delivered in an Intent to the service
	private static final String ACTION_LOAD =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.action.CANCEL";
	
	// Actions that will be broadcast by this service for other parts of
	// the application to receive.
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.fenvanix.northdakotausa.Radio110020.PlaylistManager.broadcast.ERROR";
	
	// Extras for Intents received by the service
	private static final String EXTRA_FILENAME =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extras for Intents broadcast by the service
	public static final String EXTRA_STATUS =
			"com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";
	
	// -------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------
	// Contains the playlist that we last loaded.
	static private Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	// Access to the current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	// Playlist Loader 
	private volatile PlaylistLoader playlistLoader;
	// Playlist Expander 
	private volatile PlaylistExpander playlistExpander;

	// -------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------
	public Radio110020_PlaylistManager() {
		super("Radio110020_PlaylistManager");
	}

	// -------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------
	
	// Creates an Intent for the ACTION_LOAD action
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD,
				null, context, 
				Radio110020_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}
	
	// This method is called to load the playlist. 
	// Parameters: filename - name of the file that we will load 
	// the playlist from. 
	// maxAgeMillis - maximum age in milliseconds of the file where 
	// the playlist was saved.
	// Returns null if maxAgeMillis is positive and the specified file 
	// is older than maxAgeMillis, or if the playlist could not be loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
		
			try {
				
				// The time is taken before open(), so the time spent reading the file does not
				// count toward its age.
				long currentTimeMillis = System.currentTimeMillis();				
				playlistLoader.load(this, filename);

				// If the loader was cancelled or failed, the status is left unchanged and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					// Example: saved at 1,000,000 and read at 1,005,000 gives an age of 5,000 ms.
					long ageInMillis =  
							currentTimeMillis - playlistLoader.timestamp;
					// A max age of 0 or less accepts any file. With a limit set, a negative age
					// (saved time later than now) counts as stale. Example: a limit of 86400000
					// and an age of 90000000 gives STALE and null.
					if (maxAgeMillis <= 0 || (ageInMillis >= 0 && 
							ageInMillis <= maxAgeMillis)) { 
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	// This method returns the current PlaylistStatus that was read from
	// the shared perferences for the specified context.
	// Parameters: context - the context containing the shared preferences
	// Method will return the current status or 
	// PlaylistStatus.UNKNOWN if it could not be read.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// This preferences name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(
				"com.fenvanix.northdakotausa.Radio110020.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a current
				// constant name, for example after a constant is renamed.
				playlistStatus = PlaylistStatus.valueOf(
						sharedPreferences.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
		
	}
	
	// This method gets the prefix for messages and such received by or 
	// broadcast by this service
	public static String getPrefix() {
		// This matches the prefix of the action and broadcast names, but not the extra names,
		// which lack "Radio110020.".
		return "com.fenvanix.northdakotausa.Radio110020.PlaylistManager.";
	}
	
	// This method will set the Loaded playlist
	static void setLoadedPlaylist(Playlist playlist) {
		// The field is static, so it outlives this service instance; later EXPAND and SAVE
		// requests read it.
		loadedPlaylist = playlist;
	}
	
	// This method attempts to save the specified playlist to the specified
	// filename.
	// The filename will be broadcast to the BROADCAST_PLAYLIST_SAVED 
	// broadcast receiver on success. An error will be broadcast on failure.
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
		// filename exactly as given.
		if (playlist == null ||	filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This replaces playlistLoader, and onDestroy does not cancel the loader while the status
		// is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(
					BROADCAST_PLAYLIST_SAVED);
			// Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
			// list that category to match.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	// This method will set the current status to the specified value
	// and save it in SharedPreferences so that it can always be retrieved.
	private void setStatus(PlaylistStatus status) {
		
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences sharedPreferences = 
			this.getSharedPreferences(
				"com.fenvanix.northdakotausa.Radio110020.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}
	
	// This method is called to broadcast an error intent. The filename 
	// and the playlistId will be put into the intent if they are not 
	// null.
	private void broadcastError(
			String filename, 
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the last status set, so callers must call setStatus before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(
				intent);		
		
	}
	
	// This method returns a pointer to the Loaded playlist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// This method determines whether or not the current playlist is still
	// expanding.
	// Parameters: context - context for querying shared preferences
	// Returns : true if the playlist is still expanding. Otherwise false
	// is returned.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		// This reflects the last committed status, not necessarily an operation that is still
		// running.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	// This method determines whether or not the current playlist is still
	// loading or expanding.
	// Parameters: context - context for querying shared preferences
	// Returns : true if the playlist is still loading or expanding. 
	// Otherwise false is returned.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		
	}	
	
	// This method determines whether or not the current playlist is still
	// saving or expanding.
	// Parameters: context - context for querying shared preferences
	// Returns : true if the playlist is still saving or expanding. 
	// Otherwise false is returned.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
		
	}	
	
	// -------------------------------------------------------------------
	// IntentService methods
	// -------------------------------------------------------------------
	
	// Called when the service is initially created.
	// Intializes the broadcast manager.
	@Override
	public void onCreate() {

		super.onCreate();
		// The handlers send through broadcastManager without a null check, so it must exist before
		// any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(
				this);
		
	}
	
	// Called when the service is destroyed.
	// Cancels an in progress load (unless saving) and an in progress
	// expansion.
	@Override
	public void onDestroy() {
		
		// A save in progress is not marked cancelled here.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || 
				playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || 
				playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
		
	}
	
	// This method is invoked on the worker thread with a request to 
	// process. Only one Intent is processed at a time, but the processing 
	// happens on a worker thread that runs independently from other 
	// application logic. So, if this code takes a long time, it will hold 
	// up other requests to the same service, but it will not hold up anything
	// else. When all requests have been handled, the IntentService 
	// stops itself, so we must never call stopSelf() from this method.
	// Parameters : intent - the value passed to the startService(Intent) 
	// method. This may be null if the service is being restarted after its 
	// process has gone away;
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86400000 ms (24 hours). createLoadIntent
				// always sets 0.
				final long maxAgeMillis = 
						intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 
							86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load, so a cancel that arrives during loading is reported
					// as CANCELLED_LOADING even if a playlist was read. A cancelled expander also
					// counts.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers
								// calling getLoadedPlaylist get this one.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(
										broadcastIntent);		
							}
						} else {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader was cancelled or failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(
									broadcastIntent);		
	
						}						
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Work on the playlist that was loaded when this request started
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					// The id is kept for the error broadcasts below.
					String playlistId = currentPlaylist.id;
					// Get the resource ids of the string arrays that 
					// describe the tracks
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Obtain the name of the file where we should saved the 
					// playlist after it is updated
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this check; if saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);										
						return;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if (playlistExpander != null) {
								// Retrieve the string arrays and expand the 
								// playlist with them.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These fields are copied because the expander's constructor takes
								// only the id and name.
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.genre = currentPlaylist.genre;
								this.playlistExpander.author = currentPlaylist.author;
								this.playlistExpander.category = currentPlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// even if expand returned a playlist.
					if (cancelled || (this.playlistExpander != null && 
							this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);				
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast and the save, so
							// receivers see the expanded playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(
								broadcastIntent);		
						}
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);				
					}
				} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);				
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				// Obtain the name of the file where we should saved the 
				// playlist after it is updated
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);				
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Nothing to be done here
			}
		}
		
	}
	
	// This method handles startService requests to the PlaylisManager
	// and cancels any in progress operations on ACTION_CANCEL.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. This cross-thread write is why these fields are
		// volatile. stopSelf() leads to onDestroy, and requests still queued are not handled.
		if (intent != null  && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) { 
				playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The base call queues the intent for onHandleIntent, including a cancel intent, which
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
