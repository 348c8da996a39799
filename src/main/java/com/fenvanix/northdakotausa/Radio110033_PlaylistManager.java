/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts whose action names share one prefix. Each job records its
 * progress with setStatus, which keeps the status in a volatile field and also in
 * SharedPreferences, so the static helpers can read it from other components after the service has
 * stopped. The playlist that was loaded or expanded is kept in a static field that outlives
 * service instances, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first.
 * Cancel requests arrive through onStartCommand on the main thread, which flags the running loader
 * and expander while onHandleIntent is still working.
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

public class Radio110033_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, so broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	// These fields may be changed from onStartCommand() while onHandleIntent() is still executing
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never reset, so every later LOAD or EXPAND handled by this
	 * service instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * onDestroy and broadcastError read this in-memory copy, while readStatus reads the persisted
	 * copy.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Replaced only when a LOAD or EXPAND succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio110033_PlaylistManager() {
	    super("Radio110033_PlaylistManager");
	}
	
	
	/**
	 * Receivers must combine this same prefix with suffixes such as "broadcast.ERROR" to match the
	 * actions sent here.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.northdakotausa.Radio110033.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAgeMillis > 0,
	 * so the file is accepted at any age. An intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio110033_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return serviceIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	 @Override
	 public void onCreate() {
		 
		 super.onCreate();
		 
	     this.broadcaster = LocalBroadcastManager.getInstance(this);
	 }
	
	
	 @Override
	 public void onDestroy() {
		 // While a save is running, the loader is left alone, so destroying the service does not
		 // mark the save as cancelled. Otherwise a running or pending load is cancelled by setting
		 // its state directly.
		 if (status!=PlaylistStatus.SAVING) {
			 if (loader!=null && (loader.isRunning()||loader.isPending())) { 
				 loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
		 }
		 if (expander != null && (expander.isRunning()||expander.isPending())) { 
			 expander.cancel();
		 }
		 
		 super.onDestroy();
	 }
	 
	 
	 /**
	  * Returns UNKNOWN when no status was ever stored. valueOf requires the stored text to match a
	  * PlaylistStatus constant name exactly.
	  */
	 static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvanix.northdakotausa.Radio110033.PlaylistManager", MODE_PRIVATE);
		 if (prefs != null && prefs.contains("STATUS")) {
			 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 }
		 return status;
	 }
	 
	 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	 }
	
	 static boolean isExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return (status == PlaylistStatus.EXPANDING);
	 }

	 
	 static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	 }
	 
	/**
	 * commit() writes synchronously, so the persisted status is already updated when the next step
	 * runs or broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		// The service may be stopped between saving and reading the playlist file,
		//   so its status is kept in SharedPreferences
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.northdakotausa.Radio110033.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	
	 @Override
	 protected void onHandleIntent(Intent intent) {
		 
			if (intent == null) {
				return;
			}

			String uAction = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(uAction)) {
				
				// LOADING is persisted before the filename is checked, so an empty filename goes
				// from LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// This also checks an expander left over from an earlier EXPAND in the same
				// instance. A cancelled loader ends here and never reaches the not-loaded branch.
				if (cancelled||  (loader!=null && loader.isCancelled())
						|| (expander!=null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result can mean NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the
				// loader reported failure. The status name in the broadcast tells receivers which
				// case happened.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(uAction)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// This reads the static field once, so the rest of this job works on one playlist
				// even if the field is replaced meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = basePlaylist.id;
				
				// All four resource ids must be supplied. A missing extra reads as 0, and 0 names
				// no resource for getStringArray.
				final int filesResourceId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID",0);
				final int titlesResourceId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID",0);
				final int descriptionsResourceId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME");
				// An empty filename forces false. A null filename passes this test, and if saving
				// is requested, savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false):false;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				if (basePlaylist != null ) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field rather than a local variable so that a CANCEL
						// handled in onStartCommand can reach it during expand().
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// Inherit settings from the base playlist
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.genre = basePlaylist.genre;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				
				if (cancelled || (expander!=null && expander.isCancelled())) {  // cancel was requested on the service or the expander
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				
				
				// The order here is: status EXPANDED, AudioService is told using the base
				// playlist, the expanded playlist becomes current and is broadcast, and then the
				// optional save moves the status to SAVING and then SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(basePlaylist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, basePlaylistId);
					
					return;
				}
					
			
			
			} else if ((getActionPrefix() + "action.SAVE").equals(uAction)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				
				// Saves whatever is in the static field. A null playlist or a missing filename
				// ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME"));
				
			
			} else if ((getActionPrefix() + "action.CANCEL").equals(uAction)) {
				// Cancelling is handled in onStartCommand
			}
	 }
	
	
	/**
	 * Wraps the playlist in a new loader and keeps it in the field, which lets onDestroy see it
	 * under SAVING status. On success the status becomes SAVED and the filename is broadcast. An
	 * IOException leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
			try {
				loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
			} catch (
					IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}
	
	/**
	 * The status comes from the in-memory field, so it shows whichever error or cancel state was
	 * set just before the call. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * now is taken before the load, so time spent reading does not count toward the file's age.
	 * For example, with maxAgeMillis 86400000 and a file saved 25 hours earlier, age is 90000000,
	 * which is over the limit, so the status becomes STALE and null is returned. A timestamp in
	 * the future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// Returns without changing the status, so it stays LOADING, and onHandleIntent
					// sorts out cancel from failure.
					return null;
				} else {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
						
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					
					
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
  
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
	 
	 // This runs on the main thread while onHandleIntent may be busy on the worker thread, which
	 // is why the shared fields are volatile.
	 if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
		 cancelled = true;
		 if (loader != null) {
			    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 if (expander != null) {
			 expander.cancel();
		 }
		 // Stopping leads to onDestroy, which checks the loader and expander once more after the
		 // flags set here.
		 stopSelf();
	 }
	 return super.onStartCommand(intent, flags, startId);
	 
 }
}
