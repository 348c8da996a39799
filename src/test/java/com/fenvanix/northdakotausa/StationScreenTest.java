/*
 * Runs one station screen through Robolectric, with each subclass passing its station number and a
 * RadioServer serving port 8000. Each test opens the screen by clicking that station's home row.
 * It then acts on buttons, options-menu items, context items, dialogs and the playback
 * notification, and waits on AudioService's state. Robolectric only records service starts, so
 * pump hands each queued start intent to the instance that `service` keeps in `services` and then
 * idles the main looper. waitFor repeats pump until a condition holds or 30 seconds pass. Even
 * stations are the expandable ones, with three tracks; odd stations have two.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * The station-screen jobs, run through one screen as the app joins it, with the stand-in radio
 * server on the port the station arrays name. The test plays the host: it starts the home screen,
 * binds AudioService and delivers the services' start intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTest {
    /**
     * Static, so it is shared across the tests of a run; startServer starts one only when none
     * exists, and the failed-lookup test swaps it out and starts a new one on the same port.
     */
    private static RadioServer server;

    /**
     * Station number from the subclass; open clicks home row station - 20, and the playlist-file
     * and track-titles names are built from it.
     */
    private final int station;
    private Application app;
    private AudioService audio;
    /**
     * One instance per service class, created on first use by service() and reused so a service's
     * state, such as AudioService's playback, survives across start intents.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every start intent pump has delivered, in order; its size after each add is also the start
     * id passed to onStartCommand.
     */
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Controller of the open station screen; null until open, and replaced whenever a test reopens
     * the screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    protected StationScreenTest(int station) {
        this.station = station;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Port 8000 matches the URIs in the station arrays and in the tests' expected values.
            server = RadioServer.start(8000);
        }
    }

    @Before
    public void startHost() {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Every media source reports a 600,000 ms (ten-minute) duration and a preparation delay of
        // 0, so ShadowMediaPlayer can prepare and play the streams.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Created through service() so the bind below and later start intents for AudioService
        // reach the same instance.
        audio = (AudioService) service(AudioService.class.getName());
        // Hands any bind to AudioService the binder from audio.onBind, since Robolectric does not
        // bind services by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void stopHost() {
        if (controller != null) {
            // Runs the screen's teardown callbacks; the pump that follows delivers any service
            // starts those callbacks queued.
            controller.pause().stop().destroy();
        }
        pump();
    }

    @Test
    public void opensFromHomeAndListsTheStationsTracks() {
        open();
        TrackListAdapter adapter = adapter();
        assertEquals(trackCount(), adapter.getItemCount());
        assertEquals(trackTitles()[0], adapter.getItem(0).title);
        if (expandable()) {
            assertTrue(deliveredAction("action.LOAD"));
            assertTrue(deliveredAction("action.EXPAND"));
            waitFor(() -> playlistFile().exists());
            assertEquals("http://localhost:8000/radio1100" + station + "/stream3", adapter.getItem(2).uri);
        }
    }

    @Test
    public void playsTheFirstTrackOnOpenThenATappedRowAndThePlayButton() {
        open();
        // Opening alone starts the first track, with no tap.
        waitFor(() -> audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(adapter().getItem(0).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // row() lays out the list first, so a view holder for position 1 exists to click.
        row(1).performClick();
        waitFor(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        waitFor(() -> adapter().getItem(1).title.equals(text(R.id.track_title)));

        click(R.id.stop);
        waitFor(() -> audio.isStopped());
        click(R.id.play);
        waitFor(() -> audio.isPlaying());
        // Advances looper time by 1.5 s, so the elapsed-time text shows at least one second, as
        // 0:01 to 0:09.
        idle(1500);
        assertTrue(text(R.id.time_current).matches("0:0[1-9]"));

        // Opened again from home while a track plays: that track goes on playing.
        controller.pause().stop().destroy();
        open();
        // Half a second of looper time lets the reopened screen settle before playback and the
        // index are checked.
        idle(500);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausesWithBlinkingTimeAndPlaysAgain() {
        open();
        waitFor(() -> audio.isPlaying());
        click(R.id.pause);
        waitFor(() -> audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        boolean hidden = false;
        // Up to six steps of 250 ms (1.5 s of looper time), stopping as soon as the blinking time
        // view is INVISIBLE.
        for (int i = 0; i < 6 && !hidden; i++) {
            idle(250);
            hidden = view(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
        click(R.id.play);
        waitFor(() -> audio.isPlaying());
    }

    @Test
    public void stopsFromTheMenuAndTheButton() {
        open();
        waitFor(() -> audio.isPlaying());
        // The same stop is exercised through the options menu here and through the button below.
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        waitFor(() -> audio.isPlaying());
        click(R.id.stop);
        waitFor(() -> audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void movesToTheNextAndPreviousTracks() {
        open();
        waitFor(() -> audio.isPlaying());
        click(R.id.next);
        waitFor(() -> audio.getPlaylist().getCurrentIndex() == 1 && audio.isPlaying());
        click(R.id.prev);
        waitFor(() -> audio.getPlaylist().getCurrentIndex() == 0 && audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        waitFor(() -> audio.isPlaying());
        // Each indicator click steps its mode; shuffle goes from SEQUENTIAL to SHUFFLE, and repeat
        // goes from OFF to ONE_TRACK as the assert after it shows, while the menu items set a mode
        // directly.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Shuffle back on, so the preferences read below hold SHUFFLE and ALL_TRACKS.
        click(R.id.indicator_shuffle);

        // The modes are expected under PLAYLIST_MODE and REPEAT_MODE in the preferences file named
        // after AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences("com.fenvanix.northdakotausa.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // The indicators go on from the current modes: shuffle off again, repeat all to off.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        open();
        waitFor(() -> audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(sharedText().startsWith("Listening to "));

        // Builds row 1's context menu and selects its group-4 item, which must start a share whose
        // text names that row's title.
        assertTrue(screen.onContextItemSelected(contextItem(1, 4)));
        assertTrue(sharedText().contains(adapter().getItem(1).title));
    }

    @Test
    public void showsTrackInfoFromTheServersStatusPage() {
        open();
        waitFor(() -> audio.isPlaying());
        // Selects row 0's group-6 item; the dialog it opens is expected to show figures from the
        // server's /7.html page.
        screen.onContextItemSelected(contextItem(0, 6));
        TextView shoutcast = waitForTrackInfo().findViewById(R.id.shoutcast_text);
        // A limit of 7 keeps any commas after the sixth field inside status[6], which is compared
        // as the title; status[5] and status[3] are compared as bitrate and maximum listeners.
        String[] status = statusLine().split(",", 7);
        assertTrue(shoutcast.getText().toString().contains(app.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]))));
        assertTrue(shoutcast.getText().toString().contains(app.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3]))));
        assertTrue(infoText(R.id.title_text).contains(status[6]));
    }

    // The track-info failure path: a server without /7.html
    @Test
    public void aFailedLookupShowsTitleAndDescriptionAndIsRemembered() throws Exception {
        open();
        waitFor(() -> audio.isPlaying());
        // A JDK HttpServer with no contexts answers every path with 404, so the /7.html lookup
        // fails while the port stays open.
        server.stop();
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        noStatusPage.start();
        try {
            screen.onContextItemSelected(contextItem(0, 6));
            waitForTrackInfo();
        } finally {
            noStatusPage.stop(0);
            server = RadioServer.start(8000);
        }
        assertEquals(adapter().getItem(0).title, infoText(R.id.title_text));
        assertEquals(adapter().getItem(0).description, infoText(R.id.description_text));
        Bundle state = new Bundle();
        // The failed URI is expected in the saved instance state under LastBad7Html.
        controller.saveInstanceState(state);
        assertEquals(adapter().getItem(0).uri, state.getString("LastBad7Html"));
    }

    @Test
    public void showsTheTagsOfARemoteTrack() {
        open();
        AudioItem track = adapter().getItem(1);
        // Turns row 1 into a remote MP3 track and gives the shadow retriever an artist tag for
        // that URI, which the info dialog must show.
        track.uri = "http://localhost:8000/waltz.mp3";
        track.type = AudioItem.TrackType.REMOTE;
        ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red River Fiddlers");
        screen.onContextItemSelected(contextItem(1, 6));
        waitForTrackInfo();
        assertEquals("Red River Fiddlers", infoText(R.id.artist_text));
    }

    @Test
    public void refreshReExpandsAnExpandablePlaylist() {
        open();
        // Cleared so that deliveredAction below only sees intents sent after the refresh.
        delivered.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Odd, non-expandable stations have no refresh item at all.
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        waitFor(() -> playlistFile().exists());
        // With the saved file deleted, its return proves that the refresh ran a new EXPAND and
        // save.
        playlistFile().delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> deliveredAction("action.EXPAND") && playlistFile().exists());
        assertEquals(trackCount(), adapter().getItemCount());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() {
        open();
        waitFor(() -> audio.isPlaying());
        String title = text(R.id.track_title);
        screen.onContextItemSelected(contextItem(0, 6));
        waitForTrackInfo();
        String info = infoText(R.id.shoutcast_text);

        // recreate replaces the Activity instance, so `screen` must be read again before any view
        // lookups.
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals(title, text(R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(info, ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void upReturnsHome() {
        open();
        // android.R.id.home is the action bar's up item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNotificationShowsTheTitleAndOpensTheScreenWithoutAutoplay() {
        open();
        waitFor(() -> audio.isPlaying());
        Notification notification = playbackNotification();
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .contains(adapter().getItem(0).title));
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        // Actions are compared by the action strings of the intents saved in their PendingIntents.
        assertTrue(actions.contains(audio.getPauseAction()));
        assertTrue(actions.contains(audio.getStopAction()));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries fromNotification; rebuilding the screen from it must send no play
        // action while playback goes on.
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        delivered.clear();
        // The screen is built from the notification's intent rather than through open(), so it
        // bypasses the home screen.
        controller = Robolectric.buildActivity(screenClass(tap), tap).setup();
        screen = controller.get();
        pump();
        assertFalse(deliveredAction(audio.getPlayAction()));
        assertTrue(audio.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped());
        // After a stop, playbackNotification finds neither an active foreground notification nor a
        // posted one.
        assertNull(playbackNotification());
    }

    // ---- the host's part

    private void open() {
        // Opens the station as a user would: station 24 clicks row 4. It then builds the screen
        // class named in the started intent and waits until the adapter holds all of the station's
        // tracks.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home.getListView()).performItemClick(station - 20);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(screenClass(intent), intent).setup();
        screen = controller.get();
        waitFor(() -> adapter() != null && adapter().getItemCount() == trackCount());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            // The class is known only by name from the intent; if it is missing, the test fails
            // with an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Service service(String className) {
        Service service = services.get(className);
        // Builds and creates the service on its first use; later intents for the same class go to
        // this instance.
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Delivers every service start the app asked for, and runs the main looper. */
    private void pump() {
        Intent intent;
        // Keeps going until no start is queued, including starts queued by the services it has
        // just run; start ids count up from 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered.add(intent);
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, delivered.size());
        }
        // Runs main-looper work posted during delivery, such as handler messages and local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // A 30-second wall-clock deadline; each round pumps, checks, then sleeps 20 ms so work on
        // other threads can progress.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void idle(long millis) {
        // idleFor moves the looper clock forward and runs the tasks that fall due, so timed UI
        // updates fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private boolean deliveredAction(String actionEnd) {
        for (Intent intent : delivered) {
            // Matches on the action's suffix, so "action.LOAD" matches the LOAD intent of any
            // station's manager; intents with no action are skipped.
            if (intent.getAction() != null && intent.getAction().endsWith(actionEnd)) {
                return true;
            }
        }
        return false;
    }

    private boolean expandable() {
        // Even station numbers are expandable: trackCount gives them 3 tracks and odd ones 2.
        return station % 2 == 0;
    }

    /** The manager saves an expanded playlist itself (SAVE_AFTER_EXPANDING), into this file. */
    private java.io.File playlistFile() {
        // For example, Radio110024_playlist.json under the app's files directory for station 24.
        return new java.io.File(app.getFilesDir(), "Radio1100" + station + "_playlist.json");
    }

    private int trackCount() {
        return expandable() ? 3 : 2;
    }

    private String[] trackTitles() {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Radio1100" + station + "_track_titles", "array", app.getPackageName()));
    }

    /** The figures of the server's status page, from the page itself. */
    private static String statusLine() {
        // Returns only the text between the body tags; the +6 skips the six characters of
        // "<body>".
        try (java.io.InputStream in = new java.net.URL("http://localhost:8000/7.html").openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private TrackListAdapter adapter() {
        // The open() wait condition checks for null, since the adapter may not be set yet.
        return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures and lays out the list at 480×800 by hand, because view holders exist only after
        // layout and findViewHolderForAdapterPosition needs one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // Each click is followed by pump, so any service starts it triggers are delivered before
        // the next step.
        view(id).performClick();
        pump();
    }

    private MenuItem contextItem(int position, int group) {
        // Builds the row's context menu through the screen's listener and returns the first item
        // in the group; if there is none, the test fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((TrackListAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context-menu item of group " + group);
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // A share may arrive wrapped in a chooser; the inner SEND intent carries the text.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog waitForTrackInfo() {
        // The dialog counts only if it is showing and has a title_text view, so another dialog
        // can't satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private Notification playbackNotification() {
        // Prefers the service's foreground notification while foreground is still on; otherwise
        // returns the first posted notification, or null when none is posted.
        if (!shadowOf(audio).isForegroundStopped() && shadowOf(audio).getLastForegroundNotification() != null) {
            return shadowOf(audio).getLastForegroundNotification();
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }
}
