/*
 * Robolectric tests of playlist playback in AudioService, with ShadowMediaPlayer given a fixed
 * duration and preparation time for each address. Time moves only when the main looper is idled,
 * so each assertion sees the state after an exact amount of simulated time. send builds an
 * explicit intent, calls onStartCommand directly and idles 200 ms, which covers the 100 ms
 * preparation.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * No request goes to these addresses; ShadowMediaPlayer answers for them from the info
     * registered in setUp.
     */
    private static final String ONE = "http://localhost:8000/radio110021/stream1";
    private static final String TWO = "http://localhost:8000/radio110021/stream2";
    private static final String SCREEN = "com.fenvanix.northdakotausa.Radio110021";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track lasts 5 s and takes 0.1 s to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(5000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Two tracks under the SCREEN id, titled "One" and "Two", so playing() can tell them apart
        // by title.
        playlist = new Playlist.PlaylistExpander(SCREEN, "Radio110021")
                .expand(new String[] {ONE, TWO}, new String[] {"One", "Two"}, new String[] {"", ""},
                        new String[] {"live", "live"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index sends the intent without EXTRA_TRACK_INDEX.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(200);
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due in that time, the
        // player's completion callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void completedTrackAdvancesAndTheEndStopsUnlessRepeated() {
        service.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0);
        // 200 ms from send plus 5000 ms passes the 5 s end of One, so playback has moved on to
        // Two.
        idle(5000);
        assertEquals("Two", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Another 5 s ends Two, the last track, and with the repeat mode left at its initial value
        // playback stops.
        idle(5000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // With ONE_TRACK the same track starts again: after 5 s of One it is still One and still
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 0);
        idle(5000);
        assertEquals("One", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() {
        // Only a marker: the test checks that this action is the next started service, and nothing
        // handles it.
        Intent load = new Intent("load", null, service, AudioService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, service, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        play.putExtra(AudioService.EXTRA_TITLE, "Two");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 0, load, 0));
        // Names a playlist id the service has not loaded yet, with track index 1, a title and the
        // load PendingIntent.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(service.getApplication()).getNextStartedService().getAction());
        // The now-playing text comes from EXTRA_TITLE before any playlist is loaded.
        assertEquals("Two", service.getNowPlayingText());

        // Reports the loaded playlist as its manager would; the waiting play of index 1 then goes
        // ahead once the looper is idled.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertEquals("Two", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
