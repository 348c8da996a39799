/*
 * Drives two playlist-manager intent services directly through onHandleIntent and onStartCommand,
 * and checks the local broadcasts they send back. Before each test, setUp starts a RadioServer and
 * registers a receiver that collects the station-24 and station-32 broadcasts into `received`.
 * Manager24 rewrites the station arrays' URLs to that server's port, so its EXPAND requests reach
 * it. Requests are built by `request` with the per-station action prefix, a FILENAME extra and
 * alternating key/value extras. `last` runs the main looper before reading the newest broadcast.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

/** The managers' LOAD, EXPAND, SAVE and CANCEL requests against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key: `request` appends the key names to it, and the tests read the
     * STATUS extra under it.
     */
    private static final String EXTRA = "com.fenvanix.northdakotausa.PlaylistManager.extra.";
    /**
     * Static so the anonymous Resources built in the static atServer can read the current port;
     * setUp replaces it before each test.
     */
    private static RadioServer server;
    /**
     * Broadcasts in arrival order; JUnit makes a new test instance per test method, so each test
     * starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    // The station arrays name the server at localhost:8000; these point them at the test's port.
    static Resources atServer(Resources base) {
        // Reuses the base assets, display metrics and configuration, so only getStringArray
        // behaves differently.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("localhost:8000", "localhost:" + server.port());
                }
                return values;
            }
        };
    }

    /**
     * Static so it has the no-argument constructor buildIntentService needs; its getResources
     * routes station 24's arrays through atServer.
     */
    public static class Manager24 extends Radio110024_PlaylistManager {
        @Override
        public Resources getResources() {
            return atServer(super.getResources());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Started on port 0 for every test; the actual port is read back through server.port() by
        // atServer and uris.
        server = RadioServer.start(0);
        IntentFilter filter = new IntentFilter();
        // Four PLAYLIST_ actions plus ERROR for each of stations 24 and 32, ten actions in all.
        for (String n : new String[]{"24", "32"}) {
            for (String b : new String[]{"LOADED", "SAVED", "EXPANDED", "NOT_LOADED"}) {
                filter.addAction("com.fenvanix.northdakotausa.Radio1100" + n + ".PlaylistManager.broadcast.PLAYLIST_" + b);
            }
            filter.addAction("com.fenvanix.northdakotausa.Radio1100" + n + ".PlaylistManager.broadcast.ERROR");
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through a handler on the main looper, which is why the
        // main looper is idled before `received` is read.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next setUp starts a fresh one on a new port.
        server.stop();
    }

    private <T extends IntentService> T manager(Class<T> type) {
        // create() runs onCreate but sends no start command; the tests call onHandleIntent
        // themselves, so the work runs on the test thread.
        return Robolectric.buildIntentService(type).create().get();
    }

    /**
     * The extras alternate key and value. Long and Boolean values keep their types, and anything
     * else is cast to Integer, so a String value would throw ClassCastException. For example,
     * request("24", "LOAD", "MAX_AGE_MILLISECS", 86400000L) yields action
     * ...Radio110024.PlaylistManager.action.LOAD with FILENAME "Radio110024_playlist.json" and a
     * long MAX_AGE_MILLISECS.
     */
    private static Intent request(String n, String action, Object... extras) {
        Intent intent = new Intent("com.fenvanix.northdakotausa.Radio1100" + n + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", "Radio1100" + n + "_playlist.json");
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            }
        }
        return intent;
    }

    private Intent last() {
        // Queued broadcasts are dispatched only when the main looper runs; with nothing received,
        // get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Eight alternating entries holding the resource ids of the station's files, titles,
     * descriptions and types arrays, in the form `request` takes them (ints, so the Integer
     * branch).
     */
    private static Object[] arrays(String n) {
        return new Object[]{
            "FILES_RES_ID", res(n, "files"), "TITLES_RES_ID", res(n, "titles"),
            "DESCRIPTIONS_RES_ID", res(n, "descriptions"), "TRACK_TYPES_RES_ID", res(n, "types")};
    }

    private static int res(String n, String kind) {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no such array exists, and that 0 is sent as the id.
        return context.getResources().getIdentifier("Radio1100" + n + "_track_" + kind, "array", context.getPackageName());
    }

    /**
     * The expander gets only folder and id, and expand is never called; the tests install the
     * result as the manager's playlist before an EXPAND.
     */
    private static Playlist stub(String n) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.folder = "Radio1100" + n + "/radio_playlist_481913_504518_1100" + n;
        expander.id = "com.fenvanix.northdakotausa.Radio1100" + n;
        return expander.build();
    }

    private static String uris(Playlist playlist) {
        StringBuilder uris = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            uris.append(playlist.getUri(i).replace(":" + server.port(), "")).append(' ');
        }
        return uris.toString();
    }

    @Test
    public void expandSavesThenLoadIsFreshUntilStale() throws Exception {
        Manager24 m = manager(Manager24.class);
        // Installs the unexpanded playlist as station 24's current playlist before the EXPAND
        // request.
        Radio110024_PlaylistManager.setCurrentPlaylist(stub("24"));
        Object[] expand = arrays("24");
        // The eight array entries plus SAVE_AFTER_EXPANDING, so a single EXPAND is expected to
        // broadcast EXPANDED and then SAVED.
        Object[] save = {expand[0], expand[1], expand[2], expand[3], expand[4], expand[5], expand[6], expand[7],
            "SAVE_AFTER_EXPANDING", true};
        m.onHandleIntent(request("24", "EXPAND", save));
        // `received` is read by index below rather than through last(), so the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                received.get(0).getAction());
        assertEquals("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_SAVED",
                received.get(1).getAction());
        Playlist expanded = Radio110024_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost/radio110024/stream1 http://localhost/radio110024/stream2 "
                + "http://localhost/radio110024/stream3 ", uris(expanded));

        // Cleared so that the playlist read after LOAD can only come from the saved file named in
        // FILENAME.
        Radio110024_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of one day (86,400,000 ms), so the file saved moments earlier counts as
        // fresh.
        m.onHandleIntent(request("24", "LOAD", "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_LOADED",
                last().getAction());
        Playlist loaded = Radio110024_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris(expanded), uris(loaded));
        assertTrue(loaded.getItem(1).title.endsWith("stream 2"));
        assertEquals(PlaylistStatus.FRESH, Radio110024_PlaylistManager.readStatus(m));

        // The 5 ms sleep makes the saved file older than the 1 ms maximum age below, so LOAD
        // answers NOT_LOADED with status STALE.
        Thread.sleep(5);
        m.onHandleIntent(request("24", "LOAD", "MAX_AGE_MILLISECS", 1L));
        Intent stale = last();
        assertEquals("com.fenvanix.northdakotausa.Radio110024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelGivesCancelledStatus() {
        Radio110032_PlaylistManager m = manager(Radio110032_PlaylistManager.class);
        // CANCEL goes through onStartCommand rather than onHandleIntent; the LOAD after it is
        // expected to report CANCELLED_LOADING in an ERROR broadcast.
        m.onStartCommand(request("32", "CANCEL"), 0, 1);
        m.onHandleIntent(request("32", "LOAD"));
        Intent error = last();
        assertEquals("com.fenvanix.northdakotausa.Radio110032.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // An EXPAND after the cancel reports the cancel once, and the status stays cancelled.
        received.clear();
        // The loaded playlist is set just for this EXPAND and cleared right after, so the static
        // setting does not carry into other tests.
        Radio110032_PlaylistManager.setLoadedPlaylist(stub("32"));
        m.onHandleIntent(request("32", "EXPAND", arrays("32")));
        Radio110032_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio110032_PlaylistManager.readStatus(m));
    }
}
