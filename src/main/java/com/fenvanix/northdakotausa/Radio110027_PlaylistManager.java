/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each status change is also written to a private
 * shared preferences file, so other components can check progress through the static helpers
 * without binding to the service. A load reads the file through a PlaylistLoader, checks its age
 * against a limit, and publishes the result into a static current playlist. Expand and save both
 * read that same playlist. A cancel intent is handled in onStartCommand on the main thread: it
 * sets a volatile flag and cancels the active workers before stopping the service.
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
 * An {@link IntentService} subclass for loading and other file I/O work with playlists
 */
public class Radio110027_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by outside callers through getCurrentPlaylist and
     * setCurrentPlaylist. A successful load or expand replaces it, expansion uses it as its
     * source, and ACTION_SAVE writes it to disk.
     */
    private static Playlist currentPlaylist;
    
	// Status of the last requested operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Workers for the current load/save and expand operations
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	
	// IDs of our intent actions, broadcasts and extras
	private static final String ACTION_PREFIX  
		= "com.fenvanix.northdakotausa.Radio110027.PlaylistManager.";

	// Name of the shared preferences file holding the last status
	private static final String PREFS_NAME
		= "com.fenvanix.northdakotausa.Radio110027.PlaylistManager";

	/**
	 * Extras use their own prefix, distinct from ACTION_PREFIX, so getPrefix covers only action
	 * and broadcast names.
	 */
	private static final String EXTRA_PREFIX
		= "com.fenvanix.northdakotausa.PlaylistManager.";

	private static final String ACTION_LOAD    		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL    	= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Depending on the path that sends it, a broadcast carries EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	 * or EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED    	
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  	
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED   		
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR       	
		= ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds the enum constant's name, so receivers convert it back with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set in onCreate, before any intent is handled, because every result path sends through it.
	 */
	private LocalBroadcastManager broadcastManager;

    public Radio110027_PlaylistManager() 
    {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Radio110027_PlaylistManager");
    }
    
    // Creates an Intent to load from filename, with no maximum age for the file
    static Intent createLoadIntent (Context context, String filename)
    {
    	Intent intentToLoad = new Intent(ACTION_LOAD, null, context, Radio110027_PlaylistManager.class);
        intentToLoad.putExtra(EXTRA_FILENAME, filename);
        intentToLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return(intentToLoad);
    }

    /**
     * Returns a playlist only when the read finishes without cancellation or failure and the file
     * is young enough; otherwise it returns null. Example: a file stamped 90,000,000 ms before the
     * request, with a limit of 86,400,000, is marked STALE. A timestamp in the future gives a
     * negative age, which is also STALE unless the limit is 0 or less. A cancelled or silently
     * failed read leaves the status at LOADING, as the caller set it.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	playlistIo = new Playlist.PlaylistLoader();
    	if (playlistIo != null)
    	{
    		try
    		{
    	    	// The clock is read before the load, so a slow read does not add to the measured
    	    	// file age.
    	    	long currentTimeMillisecs = System.currentTimeMillis();
    	    	playlistIo.load (this, filename);
    			if (!playlistIo.isCancelled() && !playlistIo.isFailed())
    			{
    				long fileAgeMillisecs = currentTimeMillisecs - playlistIo.timestamp;
    				if (maxAgeMillisecs <= 0L || (fileAgeMillisecs >= 0L && fileAgeMillisecs <= maxAgeMillisecs))
    				{
	    				playlist = playlistIo.createPlaylist(this);
	    				setStatus (PlaylistStatus.FRESH);
	    				// AudioService is told about the new playlist before onHandleIntent sends
	    				// the LOADED broadcast.
	    				AudioService.onPlaylistLoaded (playlist);
    				}
    				else
						setStatus (PlaylistStatus.STALE);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			setStatus (PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus (PlaylistStatus.ERROR_LOADING);
    		}
    	}
        return(playlist);
    }

    /**
     * Reads the persisted status, so it works even when the service is not running, and returns
     * UNKNOWN if nothing was ever stored. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return (status);
	}
    
	public static String getPrefix()
	{
		return (ACTION_PREFIX);
	}
	
	/**
	 * Lets callers set the playlist that a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Saves playlist data to filename
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and
		// an error broadcast. Only the success path returns early and skips them.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus (PlaylistStatus.SAVING);
	    	playlistIo = new Playlist.PlaylistLoader (playlist);

	    	if (playlistIo != null)
	    	{
	    		try
	    		{
					playlistIo.save (this, filename);
		        	setStatus (PlaylistStatus.SAVED);
		        	
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
		    		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast (broadcastIntent);
					return;
				}
	    		catch (IOException e)
	    		{
					e.printStackTrace();
				}
	    	}
		}
    	setStatus (PlaylistStatus.ERROR_SAVING);
    	broadcastError (filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the persisted value is current before
	 * the next step and its broadcast.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
    /**
     * Attaches the current status name so receivers can tell which operation failed and why. The
     * filename and playlist ID are added only when they are known.
     */
    private void broadcastError (String filename, String playlistId) 
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * Unlike the cancel action in onStartCommand, this leaves a save in progress alone.
     */
    @Override
	public void onDestroy() 
	{
		// One last chance for a playlist to come out of a wait state and cancel itself
		if (status != PlaylistStatus.SAVING && playlistIo != null
			&& (playlistIo.isRunning() || playlistIo.isPending()))
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Dispatches on the action, one queued intent at a time. Any other action, including a CANCEL
	 * that reaches the queue, falls through and does nothing.
	 */
	@Override
    protected void onHandleIntent (Intent intent) 
    {
        if (intent != null) 
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus (PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 86,400,000 ms is one day, used only when the intent carries no age extra.
            	long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 
            		86400000L);
            	if (filename != null && !"".equals(filename))
            	{
            		Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
            		// Cancellation is checked after the load and outranks a loaded playlist, so a
            		// cancel during the read yields CANCELLED_LOADING even if data arrived.
            		if (cancelled || (playlistIo != null && playlistIo.isCancelled())
            			|| (expander != null && expander.isCancelled()))
            		{
            			setStatus (PlaylistStatus.CANCELLED_LOADING);
            			broadcastError (filename, null);
            		}
            		else if (playlist != null)
            		{
            			if (playlist != null)
            			{
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
	                		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = playlist;
	                		broadcastIntent.putExtra (EXTRA_FILENAME, filename);
	                		broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
	                    	broadcastManager.sendBroadcast (broadcastIntent);
            			}
                	}
                	else 
                	{
                		// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                		// apart; it stays LOADING when the loader failed without throwing.
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra (EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast (broadcastIntent);
                	}
            	}
            	else
            	{
            		setStatus (PlaylistStatus.ERROR_LOADING);
            		broadcastError (filename, null);
            	}
            }
            
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus (PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Taking a local copy means a concurrent setCurrentPlaylist cannot change the
            	// source partway through.
            	Playlist oldPlaylist = currentPlaylist;
            	if (oldPlaylist != null)
            	{
	            	String oldPlaylistId = oldPlaylist.id;
	            	// Get the data we need to expand the playlist
	            	
	            	int filesId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
	
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	
	            	boolean saveAfterExpanding = false;
	            	
	            	// A null filename passes this check, so saving may be requested with it;
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	if (!"".equals(filename))
	            	    saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
            	    
            		// A cancel that arrives before expansion starts returns early and never
            		// touches the resources.
            		if (cancelled)
            		{
            			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError (null, oldPlaylist.id);
                		return;
            		}
        
	            	// Expand the playlist
	            	else if (oldPlaylist != null)
	            	{
	            		Resources res = getResources();
	            		if (res != null)
	            		{
		            		expander = new Playlist.PlaylistExpander (oldPlaylist.id, oldPlaylist.name);
		            		if (expander != null)
		            		{
				            	// Each of the four IDs must name a string-array resource. A
				            	// missing extra leaves 0, which is never a valid resource ID, so
				            	// getStringArray throws.
				            	String files[] = res.getStringArray (filesId);
				            	String titles[] = res.getStringArray (titlesId);
				            	String descriptions[] = res.getStringArray (descriptionsId);
				            	String trackTypes[] = res.getStringArray (trackTypesId);
				            	// PlaylistExpander is built with only the ID and name, so the
				            	// remaining metadata is copied from the old playlist.
				            	expander.description = oldPlaylist.description;
				            	expander.author = oldPlaylist.author;
			            		expander.genre = oldPlaylist.genre;
			            		expander.category = oldPlaylist.category;
			            		
				            	playlist = expander.expand (files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	}
	            	
	            	// Checked again after expansion, because a cancel can land while expand runs
	            	// on this thread.
	            	if (cancelled || (expander != null && expander.isCancelled()))
	            	{
            			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError (null, oldPlaylistId);
	            	}
	            	else if (playlist != null)
	            	{
	            		setStatus (PlaylistStatus.EXPANDED);
	            		
	                    // AudioService receives the old playlist, and it does so before
	                    // currentPlaylist is replaced below.
	                    AudioService.onPlaylistExpanded (oldPlaylist);
	            	    
	            		if (playlist != null)
	            		{
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		                	currentPlaylist = playlist;
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	broadcastManager.sendBroadcast (broadcastIntent);
	            		}
	            		
	    				// The save starts only after the EXPANDED broadcast, moving the status on
	    				// to SAVING and then SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding)
	    					savePlaylist (playlist, filename);
	            	}
	            	else
	            	{
	            		setStatus (PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError (null, oldPlaylistId);
	            	}
            	}
            	else
            	{
            		// There was no current playlist to expand, so neither a filename nor an ID can
            		// be reported.
            		setStatus (PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, null);
            	}
            }
            
            
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again itself; a null current playlist ends in
            	// ERROR_SAVING.
            	setStatus (PlaylistStatus.SAVING);
            	savePlaylist (currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

	/**
	 * Written on the main thread and read on the worker thread, hence volatile. It is never reset,
	 * so after one cancel every later load or expand in this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Runs on the main thread before super queues the intent, which lets a cancel reach workers
	 * that are busy in onHandleIntent. stopSelf then leads to onDestroy, which cancels any worker
	 * still pending.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Cancel playlist loading or saving if it's in progress
				if (playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Cancel playlist expansion if it's in progress
				if (expander != null)
					expander.cancel();
				// Stop this service
        		stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
