/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by the intent
 * action, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and rejects it if it is older than the allowed age. An expand builds a new
 * playlist from four string-array resources plus the metadata of the current playlist, and can
 * save it straight away. A save writes the current playlist. Each step records a PlaylistStatus in
 * a field and in shared preferences, where the static queries read it, and the result lives in the
 * static currentPlaylist, so an expand or save depends on an earlier load or setCurrentPlaylist.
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

public class Radio110025_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.fenvanix.northdakotausa.Radio110025.PlaylistManager.";
   public static String getActionPrefix() { return ACTION_PREFIX; }
   public static final String ACTION_LOAD =                   ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND =                 ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE =                   ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL =                 ACTION_PREFIX + "action.CANCEL";
   /**
    * Built from ACTION_PREFIX, but its string equals BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
    * since BROADCAST_PREFIX is ACTION_PREFIX + "broadcast.".
    */
   static final String PLAYLIST_NOT_LOADED =                      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   
   public static final String EXTRA_NAME_PREFIX =         "com.fenvanix.northdakotausa.PlaylistManager.extra.";
   public static final String EXTRA_FILENAME =            EXTRA_NAME_PREFIX + "FILENAME";
   public static final String EXTRA_FILES_RES_ID =        EXTRA_NAME_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =       EXTRA_NAME_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * Read as a long; when it is absent the load uses one day, and zero or a negative value turns
    * the age check off.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =         EXTRA_NAME_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_STATUS =              EXTRA_NAME_PREFIX + "STATUS";
   
   public static final String BROADCAST_PREFIX =          ACTION_PREFIX + "broadcast.";
   public static final String ERROR =              BROADCAST_PREFIX + "ERROR";
   public static final String PLAYLIST_LOADED =                  BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String PLAYLIST_EXPANDED =          BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String PLAYLIST_SAVED =                  BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   private static final String PREFS_NAME = "com.fenvanix.northdakotausa.Radio110025.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   
   private LocalBroadcastManager broadcaster;
   /**
    * Written by the worker through setStatus and read on the main thread in onDestroy, hence
    * volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by every load and every save; the cancel path and onDestroy set its state directly
    * from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by ACTION_CANCEL; once true, every later load or expand handled by this instance is
    * reported as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static so the result outlives the service instance; load and expand replace it, and other
    * classes reach it through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   public Radio110025_PlaylistManager() 
   {
      super("Radio110025_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created before any intent is handled, because every result and error broadcast goes
      // through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader running a save is left alone so the file write can finish; the expander is
      // cancelled in every status.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // onStartCommand runs on the main thread as the intent arrives, so a cancel can reach a
         // load or expand already running on the worker. The intent still goes to super and is
         // queued, where onHandleIntent ignores it.
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }

   @Override protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
         return;
      
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) 
      {
         // LOADING is written before the filename is checked, so isLoading is true from the start
         // of the request.
         setStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent passes 0 instead.
         final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
         
         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         // loadPlaylist returns a playlist only after setting FRESH; otherwise it returns null
         // with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the loader
         // was cancelled or failed.
         Playlist playlist = loadPlaylist(filename, maxAgeMs);
         
         // Checked after the load because a cancel can arrive while it runs; a cancelled expander
         // left over from an earlier expand also counts.
         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         if (playlist != null)
         {
            if (playlist != null)
            {
               Intent loadIntent = new Intent();
               loadIntent.setAction(PLAYLIST_LOADED);
               loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // currentPlaylist is set before the broadcast, so a receiver calling
               // getCurrentPlaylist sees the new playlist.
               currentPlaylist = playlist;
               loadIntent.putExtra(EXTRA_FILENAME, filename);
               loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcaster.sendBroadcast(loadIntent);
            }
            return;
         }
         
         // This broadcast carries the status set by loadPlaylist, so receivers can tell, for
         // example, STALE from NOT_FOUND.
         Intent loadIntent = new Intent();
         loadIntent.setAction(PLAYLIST_NOT_LOADED);
         loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
         loadIntent.putExtra(EXTRA_STATUS, status.name());
         loadIntent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(loadIntent);
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
         setStatus(PlaylistStatus.EXPANDING);
         
         Playlist xp = null;
         Playlist playlist = currentPlaylist;
         // Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come first.
         if (playlist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = null;
         if (playlist != null)
            playlistId = playlist.id;

         // The ids default to 0 when absent, and each one is passed to getStringArray, so callers
         // supply all four.
         final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // False when the filename is empty or the extra is absent. A null filename gets past this
         // check, but savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
         final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
         }
         else
         {
            if (playlist != null)
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // The new expander keeps the source id and name, and the description, genre,
                  // author and category are copied onto it before expand runs.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  if (expander != null)
                  {
                     final String [] files = resources.getStringArray(filesId);
                     final String [] titles = resources.getStringArray(titlesId);
                     final String [] descriptions = resources.getStringArray(descriptionsId);
                     final String [] trackTypesStr = resources.getStringArray(trackTypesId);
                     
                     expander.description = playlist.description;
                     expander.genre = playlist.genre;
                     expander.author = playlist.author;
                     expander.category = playlist.category;
                     xp = expander.expand(files, titles, descriptions, trackTypesStr).build();
                  }
               }
            }
         }
         
         if (cancelled || (expander != null && expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         
         if (xp != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the pre-expansion playlist, while currentPlaylist becomes xp
            // just below.
            AudioService.onPlaylistExpanded(playlist);
            if (xp != null)
            {
               Intent loadIntent = new Intent();
               loadIntent.setAction(PLAYLIST_EXPANDED);
               loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = xp;
               loadIntent.putExtra(EXTRA_PLAYLIST_ID, xp.id);
               broadcaster.sendBroadcast(loadIntent);
            }
            // The save comes after the expanded broadcast, so PLAYLIST_EXPANDED is sent before
            // PLAYLIST_SAVED. The status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
               savePlaylist(xp, filename);
            return;
         }
         
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, playlistId);
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever currentPlaylist holds; a null playlist or filename ends in ERROR_SAVING.
         savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // cancelling is handled in onStartCommand
      }
   }
   
   /**
    * Reads the file through a fresh loader kept in the loader field, so cancel and onDestroy can
    * reach it. It returns the playlist only when the load succeeded and the timestamp is within
    * maxAgeMs.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMs)
   {
      Playlist playlist = null;
      PlaylistStatus errorStatus = null;
      
      loader = new Playlist.PlaylistLoader();
      if (loader == null)
         return playlist;
      
      try
      {
         long now = System.currentTimeMillis();
         long age = 0;
         loader.load(this, filename);
         // Returns without touching status; the caller's isCancelled check then reports a
         // cancellation.
         if (loader.isCancelled() || loader.isFailed())
            return playlist;
         // now is taken before the load. With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms
         // before now, age > maxAgeMs gives STALE; a timestamp after now gives a negative age,
         // which is STALE too.
         age = now - (loader.timestamp);
         if (maxAgeMs > 0)
         {
            if (age < 0 || age > maxAgeMs)
            {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
         }
         playlist = loader.createPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
      } 
      catch (FileNotFoundException e) 
      {
         errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) 
      {
         e.printStackTrace();
         errorStatus = PlaylistStatus.ERROR_LOADING;
      } 
      
      if (errorStatus != null)
         setStatus(errorStatus);
      
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // The loader field now holds the saving loader, which onDestroy skips while the status is
         // SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try 
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent loadIntent = new Intent();
            loadIntent.setAction(PLAYLIST_SAVED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(loadIntent);
            return;
         } 
         catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Reached for a null playlist, a null or empty filename, or an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // commit writes synchronously on the worker thread, so a later getStatus from another
      // component sees the new value.
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }
   
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   
   private void broadcastError(String filename, String playlistId)
   {
      Intent errIntent = new Intent();
      errIntent.setAction(ERROR);
      errIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the current status so receivers can tell which step failed and why.
      errIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         errIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         errIntent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
      broadcaster.sendBroadcast(errIntent);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static boolean isExpanding(ContextWrapper cw)
   {
      return getStatus(cw) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoading(ContextWrapper cw)
   {
      PlaylistStatus status = getStatus(cw);
      // EXPANDING counts as loading here and as saving in isSaving.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper cw)
   {
      PlaylistStatus status = getStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio110025_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 skips the age check in loadPlaylist, so a file of any age is accepted.
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return loadIntent;
   }
}
