/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by the Intent action. Each step records its progress through
 * setStatus, which writes both a field and a SharedPreferences entry, so the static readStatus
 * helpers can report it from any component. Results go out as local broadcasts. The static
 * currentPlaylist links the steps: a load fills it, an expand reads and replaces it, and a save
 * writes it, so expand and save need a prior load or setCurrentPlaylist. A CANCEL request takes
 * effect in onStartCommand by setting flags that the worker checks after its load or expand.
 */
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
 * Service to manage the loading, expanding, and saving of playlists.<br/>
 * All of its work is done on a background worker thread.<br/><br/>
 * The status of any operation is available via {@link #readStatus(ContextWrapper)}.<br/><br/>
 * Clients can check to see if the service is currently busy loading/expanding/saving a playlist
 * by calling {@link #isLoadingOrExpanding(ContextWrapper)} or {@link #isSavingOrExpanding(ContextWrapper)},
 * respectively. From an Activity, you can always
 * meaningfully call {@link #readStatus(ContextWrapper)}, but these other functions will return True
 * <u>only</u> if the service is busy - otherwise they return False.<br/>
 * <br/>
 * Clients can receive notifications of these events via a local BroadcastReceiver.
 */
public class Radio110023_PlaylistManager extends IntentService {

  /**
   * The name passed to the superclass becomes the name of the worker thread that runs
   * onHandleIntent.
   */
  public Radio110023_PlaylistManager() {
    super(Radio110023_PlaylistManager.class.getSimpleName());
  }

  /**
   * onHandleIntent dispatches on these actions, and getIntentPrefix derives the shared prefix from
   * the LOAD action.
   */
  private static final String ACTION_PLAYLIST_LOAD = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.LOAD";
  private static final String ACTION_PLAYLIST_EXPAND = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.EXPAND";
  private static final String ACTION_PLAYLIST_SAVE = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.SAVE";
  private static final String ACTION_PLAYLIST_CANCEL = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.action.CANCEL";

  /**
   * These are sent through LocalBroadcastManager, so only receivers registered in this app's
   * process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.broadcast.ERROR";

  /**
   * The extra keys use a different prefix from the actions, so getIntentPrefix does not match
   * them.
   */
  private static final String EXTRA_FILENAME = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.northdakotausa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.fenvanix.northdakotausa.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.northdakotausa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * setStatus writes and readStatus reads this preferences file, which lets the status be seen
   * without a reference to the service.
   */
  private static final String PREFERENCES_NAME = "com.fenvanix.northdakotausa.Radio110023.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  private LocalBroadcastManager broadcaster;

  /**
   * These are volatile because onStartCommand and onDestroy read them on the main thread while the
   * worker thread assigns them.
   */
  volatile private PlaylistLoader fileStore;
  volatile private PlaylistExpander expander;
  /**
   * This is the in-memory copy of the status; broadcastError and the NOT_LOADED broadcast report
   * its name.
   */
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL request sets this; the load and expand branches check it after their main work.
   */
  volatile private boolean cancelled;
  /**
   * It is static, so the playlist outlives a single service instance and stays reachable through
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Read the status of any current load/expand/save operation.
   * @return PlaylistStatus
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // When nothing has been stored yet, the result is UNKNOWN.
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
      // Only setStatus writes this key, and it stores an enum name(), so valueOf gets a valid
      // constant back.
      currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as busy both here and in isLoadingOrExpanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  public static String getIntentPrefix() {
    // Everything before "action" in the action string:
    // "com.fenvanix.northdakotausa.Radio110023.PlaylistManager.", the prefix shared by all
    // actions and broadcasts.
    return ACTION_PLAYLIST_LOAD.substring(0, ACTION_PLAYLIST_LOAD.indexOf("action"));
  }

  /**
   * Return an Intent to load a playlist via the service.
   */
  static Intent createLoadIntent(Context context, String playlistFile) {
    return new Intent(ACTION_PLAYLIST_LOAD).setClass(context, Radio110023_PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, playlistFile)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
  }

  /**
   * Stash the {@link Playlist} that's currently in use so it can be retrieved
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Return the last-stored currently-in-use {@link Playlist} to the caller.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast in this class goes through this instance, so it has to exist before the
    // first intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marking the loader CANCELLED lets a load that is still running see isCancelled and return
    // null.
    if ((status != PlaylistStatus.SAVING) && (fileStore != null)) {
      // dont cancel if saving
      if (fileStore.isPending() || fileStore.isRunning()) {
        fileStore.state = LoaderState.CANCELLED;
      }
    }
    // The expander is stopped whatever the status is, including during an expand that is followed
    // by a save.
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so readers see the service as busy
        // from the start.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra the maximum age is one day (86400000 ms); createLoadIntent passes 0
        // so that the age check is skipped.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left LOADING
        // if the loader failed or was cancelled.
        Playlist p = loadPlaylist(filename, maxAgeMillis);
        if (cancelled || ((fileStore != null) && fileStore.isCancelled()) ||
            ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (p != null) {
          if (p != null) {
            Intent locintent = new Intent();
            locintent.setAction(BROADCAST_PLAYLIST_LOADED);
            locintent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            currentPlaylist = p;
            locintent.putExtra(EXTRA_FILENAME, filename);
            locintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(locintent);
          }
        } else {
          // A playlist file that is too old reaches here with status STALE, so receivers can tell
          // that case apart from NOT_FOUND or a read error.
          Intent locintent = new Intent();
          locintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          locintent.addCategory(Intent.CATEGORY_DEFAULT);
          locintent.putExtra(EXTRA_STATUS, status.name());
          locintent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(locintent);
        }
      } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        // Expansion works on the last loaded or stashed playlist; nothing in the intent identifies
        // it.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = currentPlaylist;
        if (p == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = p.id;
        Playlist exp = null;
        // All four array ids have to be supplied: a missing one stays 0, which names no resource,
        // so getStringArray throws.
        int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          exp = null;  // ensure
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        } else if (p != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander is kept in the field so that onStartCommand or onDestroy can cancel it
            // while expand runs.
            expander = new PlaylistExpander(p.id, p.name);
            if (expander != null) {
              String[] resIdFilesElements = res.getStringArray(resIdFiles);
              String[] titles = res.getStringArray(resIdTitles);
              String[] descriptions = res.getStringArray(resIdDescriptions);
              String[] trackTypes = res.getStringArray(resIdTrackTypes);
              // The expanded playlist keeps the source playlist's author, description, genre and
              // category.
              expander.author = p.author;
              expander.description = p.description;
              expander.genre = p.genre;
              expander.category = p.category;
              exp = expander.expand(resIdFilesElements, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before success, so a cancelled expand never replaces
        // currentPlaylist.
        if (cancelled || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (exp != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(p);
          if (exp != null) {
            Intent locintent = new Intent();
            locintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            locintent.addCategory(Intent.CATEGORY_DEFAULT);
            // After this, a SAVE request writes the expanded playlist rather than the source.
            currentPlaylist = exp;
            locintent.putExtra(EXTRA_PLAYLIST_ID, exp.id);
            broadcaster.sendBroadcast(locintent);
          }
          if (saveAfterExpanding) {
            // The status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(exp, filename);  // notice this method sets status
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_PLAYLIST_SAVE.equals(action)){
        // Whatever currentPlaylist holds is saved; if it is null the save reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        // The cancel work has already been done in onStartCommand, so the queued copy of the
        // request does nothing.
        ;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the request arrives, while onHandleIntent
    // is still busy with the previous request, so the cancel has to act here to reach work in
    // progress.
    if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileStore != null) {
        fileStore.state = LoaderState.CANCELLED;  // cancel
      }
      if (expander != null) {
        expander.cancel();   // cancel
      }
      stopSelf();
    }
    // The superclass still queues the cancel intent to the worker, where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // The field is assigned before load starts so that a cancel on the main thread can mark this
    // loader.
    fileStore = new PlaylistLoader();
    if (fileStore != null) {
      long currentMillis = System.currentTimeMillis();
      try {
        fileStore.load(this, filename);
        if (fileStore.isCancelled() || fileStore.isFailed()) {
          return null;
        }
        // With a 24-hour limit, a file saved 10 hours ago is FRESH and one saved 30 hours ago is
        // STALE; a timestamp in the future gives a negative age and is also STALE.
        long ageMillis = currentMillis - fileStore.timestamp;
        if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {   // time expired
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
        else {
          playlist = fileStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND, separately from other read errors, which become
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // The flag starts true, so any path that does not finish a save, such as a null playlist, an
    // empty name or an IOException, ends as ERROR_SAVING with an error broadcast.
    boolean broadcastError = true;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader replaces the field, and onDestroy leaves it alone while the status is
      // SAVING.
      fileStore = new PlaylistLoader(playlist);
      if (fileStore == null) {
        return;
      }
      try {
        fileStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastError = false;
        Intent locintent = new Intent();
        locintent.setAction(BROADCAST_PLAYLIST_SAVED);
        locintent.addCategory(Intent.CATEGORY_DEFAULT);
        locintent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(locintent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (broadcastError) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    // commit writes synchronously, so a readStatus call made right after this returns already sees
    // the new value.
    status=newStatus;
    SharedPreferences prefs = getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent locintent = new Intent();
    locintent.setAction(BROADCAST_ERROR);
    locintent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status before calling this, so the broadcast carries the specific failure,
    // such as CANCELLED_EXPANDING.
    locintent.putExtra(EXTRA_STATUS, status.name());
    // The filename and playlist id extras are added only when they are non-null, so receivers must
    // allow for them to be missing.
    if (filename != null) {
      locintent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      locintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(locintent);
  }
}
