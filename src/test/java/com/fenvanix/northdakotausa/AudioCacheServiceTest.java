/*
 * Robolectric tests that drive AudioCacheService with onStartCommand intents against a loopback
 * HTTP server, then check its cache items, stored files, notifications and local broadcasts. Work
 * that the service hands on by starting another service does not run by itself: runStartedService
 * takes the next started-service intent, builds and starts that service, and waitFor then polls
 * while idling the main looper. Each test gets a fresh server, a receiver that gathers ERROR and
 * DELETED broadcasts into a list, and a newly created service.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra and action names are written out as literals here, so renaming them in the service
     * needs the same change here.
     */
    private static final String EXTRA = "com.fenvanix.northdakotausa.extra.";
    private static final String ACTION = "com.fenvanix.northdakotausa.AudioCache.action.";
    /**
     * Served as /track.mp3 and compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver as the looper is idled; tests wait for it to
     * become non-empty.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer http;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A finite file at /track.mp3; any other path answers with an HTML page, like a captive portal.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().equals("/track.mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // The exact length is sent, so the client gets a finite body that ends once every byte
            // has arrived.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The port is read back after start, since the server was bound to port 0 and the system
        // picked a free port.
        base = "http://localhost:" + http.getAddress().getPort();
        // Only these two actions are collected; other broadcasts from the service never reach the
        // list.
        IntentFilter filter = new IntentFilter("com.fenvanix.northdakotausa.AudioCache.broadcast.ERROR");
        filter.addAction("com.fenvanix.northdakotausa.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; each test calls onStartCommand itself with its own start
        // ids.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /** Runs the next service the code under test started, as the system would, and waits until done. */
    @SuppressWarnings("unchecked")
    private void runStartedService(BooleanSupplier done) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class is taken from the intent's component, so this runs whichever service the code
        // under test started.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // create followed by startCommand(0, 1) repeats the onCreate then onStartCommand sequence
        // the system would run, with start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitFor(done);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 10 s in 20 ms steps; each step idles the main looper so posted
        // callbacks and broadcasts run, and the final assert fails the test if the condition still
        // does not hold at the deadline.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadStoresTheFileUnderNotificationAndSendsTheAutoplayIntent() throws Exception {
        String url = base + "/track.mp3";
        Intent play = new Intent("com.fenvanix.northdakotausa.audio.action.PLAY")
                .setClassName(app, "com.fenvanix.northdakotausa.AudioService");
        // Carries a PendingIntent for the PLAY action, which the service should send once the
        // download is done; it then shows up as the next started service.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 0, 1);
        // Checked straight after the start command, before the started service has run, so the
        // notification must be posted at once.
        assertEquals("Downloading", shadowOf(notifications()).getNotification(R.id.audio_download_notification)
                .extras.getString("android.title"));

        runStartedService(() -> service.getCacheItem(url).downloaded);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The stored file holds exactly the bytes the server sent.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(item.fileName, new File(service.getFilePath(url)).getName());
        // Once the download has finished, the download notification is gone.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Already in the cache: nothing is downloaded, so the download notification goes again.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlInsteadOfAudioEndsInTheErrorBroadcast() throws Exception {
        // Any path other than /track.mp3 gets the HTML page, so this download receives content
        // that is not audio.
        String url = base + "/portal";
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);

        runStartedService(() -> !broadcasts.isEmpty());
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).downloaded);
        // The service must have left the foreground after the error.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The error broadcast names the failed address in FILE and carries a non-empty message.
        assertEquals(url, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = base + "/track.mp3";
        // The item is marked downloaded and an empty file is made at its path, so DELETE has a
        // file to remove without any download.
        service.cache.setFileName(url, "track.mp3");
        service.cache.setDownloaded(url, true);
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // No started service is run: the DELETED broadcast comes from the service itself, so
        // waiting is enough.
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("com.fenvanix.northdakotausa.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // After deletion the item is back to READY rather than gone.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedIndexIsLoadedBackIntoTheCurrentFile() throws Exception {
        String url = base + "/track.mp3";
        service.cache.setFileName(url, "track.mp3");
        // Downloaded flag, progress 42 and PAUSED are set through the service so that each ends up
        // in the saved index.
        service.setDownloaded(url, true);
        service.setProgress(url, 42);
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 1);
        // Done once the file exists in the app's files directory, found through getFileStreamPath.
        runStartedService(() -> app.getFileStreamPath("test_cache.dat").exists());

        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("test_cache.dat");
        // A progress of 42 shows that the saved index has been loaded; the other fields are
        // checked after that.
        runStartedService(() -> restarted.getCacheItem(url).progress == 42);
        CacheItem item = restarted.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals("track.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }
}
