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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110022_PlaylistManager extends IntentService
{
	/**
	 * Mirrored to shared preferences by setStatus so the static helpers (readStatus, isLoading,
	 * isSaving, isExpanding) can read it without a reference to this service.
	 */
	private volatile	PlaylistStatus						status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown clears it, so once set it stays set for this service instance.
	 */
	private volatile	boolean									cancelled;
	private				LocalBroadcastManager				broadcastManager;
	private volatile	Playlist.PlaylistLoader	loader;
	private volatile	Playlist.PlaylistExpander	expander;
	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE read their input from here
	 * rather than from the intent.
	 */
	private static		Playlist				currentPlaylist;

	/**
	 * An {@link Intent} {@code action} to request loading a playing list from a file.
	 **/
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

	/**
	 * An {@link Intent} {@code action} to request expanding a playing list from string array resources.
	 **/
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	/**
	 * An {@link Intent} {@code action} to request saving an existing playlist to a file.
	 **/
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

	/**
	 * An {@link Intent} {@code action} to request cancellation of a playlist task.
	 **/
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	/**
	 * The {@code extra} of an Intent to supply the filename to load a playlist from or save a playlist to.
	 **/
	private static final String EXTRA_FILENAME = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";

	/**
	 * The {@code extra} of an Intent to limit the maximum age in milliseconds of a playlist to be loaded / use.
	 **/
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The {@code extra} of an Intent to supply the playlist ID.
	 **/
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The {@code extra} of an Intent to supply an array of audio files to use when expanding a playlist.
	 **/
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The {@code extra} of an Intent to supply an array of titles corresponding to the supplied audio files when expanding a playlist.
	 **/
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The {@code extra} of an Intent to supply an array of descriptions corresponding to the supplied audio files when expanding a playlist.
	 **/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The {@code extra} of an Intent to supply an array of strings describing the track types
	 * corresponding to the supplied audio files when expanding a playlist.
	 **/
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The {@code extra} of an Intent to supply a flag to save a playing list to a file after expanding it.
	 **/
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The {@code extra} of an Intent to supply the {@link PlaylistStatus}.
	 **/
	private static final String EXTRA_STATUS = "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";

	/**
	 * A {@link BroadcastReceiver} {@code broadcast} action to notify listeners that the loading of
	 * a playlist has finished;  the playlist was loaded succesfully.
	 **/
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

	/**
	 * A {@link BroadcastReceiver} {@code broadcast} action to notify listeners that the loading of
	 * a playlist has finished;  the playlist was not loaded succesfully.
	 **/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A {@link BroadcastReceiver} {@code broadcast} action to notify listeners that the expanding of
	 * a playlist has finished; the playlist was expanded succesfully.
	 **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

	/**
	 * A {@link BroadcastReceiver} {@code broadcast} action to notify listeners that the saving of
	 * a playlist has finished; the playlist was saved succesfully.
	 **/
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

	/**
	 * A {@link BroadcastReceiver} {@code broadcast} action to notify listeners that an error has occurred.
	 **/
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	public Radio110022_PlaylistManager()
	{
		super("Radio110022_PlaylistManager");
	}


	/**
	 * Creates an intent that starts this service to load a play list from the specified filename. <p/>If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio110022_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
		// falls back to 86400000 ms (one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null whenever no fresh playlist was read: stale, not found, I/O error, or the loader
	 * reports cancelled or failed. In the last case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the request started, not from
				// when reading finished.
				long checkTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					long age = checkTime - loader.timestamp;
					// maxAge <= 0 disables the check. Example: maxAge 86400000 and a timestamp
					// 7200000 ms before checkTime gives FRESH. A timestamp after checkTime gives a
					// negative age, which counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent stores the playlist in currentPlaylist, so
						// getCurrentPlaylist still returns the previous value during this call.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file and key names must match those written in setStatus. Otherwise this always
		// returns UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.northdakotausa.Radio110022.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}
	/**
	 * Used by the static final action constants during class initialisation, so it must not depend
	 * on instance state.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvanix.northdakotausa.Radio110022.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio110022_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
	 * Success sends BROADCAST_PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit() writes synchronously, so the persisted status is current before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.northdakotausa.Radio110022.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Radio110022_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Helper method to access the current playlist.
	 *
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Helper method to determine if the service is expanding a playlist.
	 *
	 * @return true if busy expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (Radio110022_PlaylistManager.readStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to determine if the service is loading a playlist.
	 *
	 * @return true if busy loading a playlist
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Radio110022_PlaylistManager.readStatus(context);
		return ((status==PlaylistStatus.LOADING)
			   || (status==PlaylistStatus.EXPANDING));
	}

	/**
	 * Helper method to determine if the service is saving a playlist.
	 *
	 * @return true if busy saving a playlist
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Radio110022_PlaylistManager.readStatus(context);
		return ((status==PlaylistStatus.SAVING)
			   || (status==PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this instance; it is only available once
		// onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running, so a file write under way is not marked
		// cancelled when the service is destroyed.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Loads or expands and optionally saves a playlist based on the passed in intent action.
	 *
	 * @param intent  the service intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time. CANCEL is acted on in onStartCommand
		// instead, because a queued intent would wait behind the task it means to stop.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence: CANCELLED_LOADING is reported even if a playlist
				// was read.
				if (cancelled || ((loader!=null) && loader.isCancelled()) || ((expander!=null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;

				}
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
				// or LOADING when the loader was cancelled or failed.
				if (playlist==null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(Radio110022_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (playlist!=null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(Radio110022_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					Radio110022_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			// else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist already in place, from an earlier LOAD or
				// setCurrentPlaylist.
				Playlist playlistToExpand = Radio110022_PlaylistManager.currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = playlistToExpand.id;
				// All four resource ids are required. A missing extra yields 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander!=null)
						{
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// Metadata is copied from the source playlist so the expanded playlist
							// keeps it.
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expander.genre = playlistToExpand.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancellation wins even if expand produced a playlist.
				if (cancelled || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (playlist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist before expansion. currentPlaylist is
					// replaced with the expanded one only below.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist!=null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Radio110022_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio110022_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving happens after the EXPANDED broadcast, so a save failure arrives as a
					// separate ERROR broadcast afterwards.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			}
			// else
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio110022_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// else
			if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	/**
	 * Process cancellation request for the playlist, loading,expanding or saving the playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the task
		// currently running on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		// The IntentService implementation queues the intent for onHandleIntent. Without this call
		// no action would be handled.
		return super.onStartCommand(intent, flags, startId);
	}
}
