package com.fenvanix.northdakotausa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer. The screens bind to it, hand it their
 * playlist and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports back with
 * local broadcasts and, while it has a track, shows the playback notification in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.fenvanix.northdakotausa.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenvanix.northdakotausa.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.fenvanix.northdakotausa.audio.action.STOP";
    public static final String ACTION_NEXT = "com.fenvanix.northdakotausa.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.fenvanix.northdakotausa.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.fenvanix.northdakotausa.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.fenvanix.northdakotausa.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.northdakotausa.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.fenvanix.northdakotausa.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvanix.northdakotausa.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.fenvanix.northdakotausa.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.fenvanix.northdakotausa.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.fenvanix.northdakotausa.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.northdakotausa.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.fenvanix.northdakotausa.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.fenvanix.northdakotausa.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.fenvanix.northdakotausa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.fenvanix.northdakotausa.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.fenvanix.northdakotausa.broadcast.ERROR";

    /**
     * Own channel and id, so the playback notification never replaces the download one of
     * AudioCacheService.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks the playlist managers call from their worker
     * threads. Null while the service is not running.
     */
    private static volatile AudioService instance;

    /**
     * Set by the screens next to every setPlaylist and sent back with each state change.
     */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private boolean streaming;

    /**
     * A PLAY that names a playlist the service does not hold waits here until that playlist
     * arrives through onPlaylistLoaded; autoPlay then starts it. The screens switch autoPlay off
     * because they send their own PLAY.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * Called by a playlist manager when it has read a fresh playlist, before its PLAYLIST_LOADED
     * broadcast. The service may not be running.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager after an expansion with the playlist as it was before (the
     * template); only its id tells which playlist was replaced.
     */
    public static void onPlaylistExpanded(final Playlist template) {
        final AudioService service = instance;
        if (service != null && template != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistExpanded(template);
                }
            });
        }
    }

    private void playlistLoaded(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            if (autoPlay) {
                autoPlay = false;
                play(pendingIndex);
            }
        }
    }

    /**
     * A stopped service lets go of its copy of the expanded playlist; the screen hands over the
     * expanded one when it hears PLAYLIST_EXPANDED. A track that plays keeps playing.
     */
    private void playlistExpanded(Playlist template) {
        if (state == PlaybackState.Stopped && playlist != null && playlist.matches(template)) {
            playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // START and PLAY intents both arrive here; playback starts only through startService.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Fired by the cache after a download, possibly into a cold service: the playlist
                // comes from its manager, and the title stands in until the track is prepared.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not valid. The
     * track already paused or playing is resumed rather than restarted.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (mediaPlayer != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        releasePlayer();
        currentItem = item;
        streaming = URLUtil.isNetworkUrl(item.uri);
        nowPlayingText = item.title;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(item.uri);
        } catch (IOException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setState(PlaybackState.Preparing);
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's modes choose the next track (ONE_TRACK plays the same one again); at the end
     * of a list that does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String uri = (currentItem != null ? currentItem.uri : "");
        stopPlayback();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_loading_file, uri));
        sendLocal(error);
        return true;
    }

    /**
     * Stops and releases the player. The next PLAY starts the track from its beginning.
     */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocal(changed);

        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        sendLocal(position);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocal(changed);
    }

    /**
     * The screens' receivers filter on CATEGORY_DEFAULT.
     */
    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Title, pause or play, and stop. A tap opens the screen of the playing playlist (its id is the
     * screen's class name) with fromNotification set, so that screen does not start playing again.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean paused = (state == PlaybackState.Paused);
        Intent toggle = new Intent(paused ? ACTION_PLAY : ACTION_PAUSE, null, this, AudioService.class);
        Intent stop = new Intent(ACTION_STOP, null, this, AudioService.class);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.play : R.string.pause), PendingIntent.getService(this, 1, toggle, 0))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                        PendingIntent.getService(this, 2, stop, 0))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Shares the screen's playlist object, so both sides see one current index and state. What
     * plays goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Milliseconds into the current track, or -1 when no track is prepared.
     */
    public int getPosition() {
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track comes from the network rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current track's title, or the no_track text when nothing plays.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
