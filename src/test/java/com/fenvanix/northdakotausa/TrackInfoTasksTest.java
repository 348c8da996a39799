/*
 * Tests for the track-info lookups, run under Robolectric. StreamInfo.parse gets a status-page
 * body directly. StreamInfoTask talks to throwaway loopback servers that answer with fixed bytes.
 * AssetInfoTask and RemoteInfoTask read tags that are first registered with
 * ShadowMediaMetadataRetriever. Each task is started with execute and then driven by await, which
 * idles the main looper until the task is FINISHED, so its callbacks run on the main thread, as
 * they assert. Calls are gathered in order and compared as whole lists, so an extra, missing or
 * reordered callback fails.
 */
package com.fenvanix.northdakotausa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info lookups: a stream server's /7.html status page and the tags of a file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Test
    public void statusLineFieldsAreReadInOrderAndTheSongKeepsItsCommas() {
        // The song field holds a comma and an HTML entity, so the parser must split off only the
        // first six fields and decode &amp; to &.
        StreamInfo info = StreamInfo.parse("<html><body>5,1,9,100,7,128,Fargo &amp; Co, Live</body></html>\n");
        // Positions map to fields: first 5 is currentListeners, second 1 is status, then peak 9,
        // max 100, unique 7 and bitrate 128.
        assertEquals(Arrays.asList(5, 1, 9, 100, 7, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Fargo & Co, Live", info.getStreamTitle());
    }

    @Test
    public void failedLookupsReportTheAddressAndCodeThenNull() throws Exception {
        // Each case expects a different failure: a 404 status page, an ICY reply instead of HTTP,
        // and a 200 body with only three fields.
        String noStatusPage = "http://localhost:" + serve("HTTP/1.0 404 Not Found\r\n\r\n") + "/s";
        String icy = "http://localhost:" + serve("ICY 200 OK\r\nicy-name: x\r\n\r\n") + "/s";
        String malformed = "http://localhost:" + serve("HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,busy</body></html>") + "/s";
        // Binding port 0 and closing it frees a port that normally has no listener, so connecting
        // is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String refused = "http://localhost:" + closed.getLocalPort() + "/s";
        // Every failure must give exactly two calls: onError with the URL and code, then
        // onStreamInfo(null). The expected codes are -3 for the 404, -2 for the refusal, and -1
        // for the rest.
        assertEquals(Arrays.asList(noStatusPage + " -3", null), lookup(noStatusPage));
        assertEquals(Arrays.asList(icy + " -1", null), lookup(icy));
        assertEquals(Arrays.asList(malformed + " -1", null), lookup(malformed));
        assertEquals(Arrays.asList("no address -1", null), lookup("no address"));
        assertEquals(Arrays.asList(refused + " -2", null), lookup(refused));
    }

    @Test
    public void tagsAreReadFromAnAssetAndARemoteFile() throws Exception {
        // Robolectric's MediaMetadataRetriever decodes nothing: it is told the ID3 tags that
        // waltz.mp3 carries, and the tasks must read them under the right keys.
        File file = new File(getClass().getResource("/waltz.mp3").toURI());
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The tags are keyed by a DataSource made from the same descriptor, offset and length, so
        // they are found only if the task gives the retriever those same three values.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Harvest Moon Waltz");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Red River Fiddlers");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Valley Dances");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        // The remote source has no ARTIST or YEAR key, so the expected artist and 2019 at index 1
        // can only come from ALBUMARTIST and from the leading digits of DATE.
        String remote = "http://localhost/waltz.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUMARTIST, "Red River Fiddlers");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_DATE, "20190612T000000.000Z");
        // setDataSource on broken.mp3 throws, yet index 2 expects four empty strings, so the
        // callback must still arrive with blank tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken.mp3"), new IllegalArgumentException());

        List<TrackInfo> infos = new ArrayList<>();
        TrackInfoCallback callback = info -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            infos.add(info);
        };
        // Each task is awaited before the next starts, so infos holds asset, remote, broken in
        // that order.
        await(new AssetInfoTask(callback).execute(afd));
        await(new RemoteInfoTask(callback).execute(remote));
        await(new RemoteInfoTask(callback).execute("broken.mp3"));
        assertEquals(Arrays.asList("Harvest Moon Waltz", "Red River Fiddlers", "Valley Dances", "2019"), tags(infos.get(0)));
        assertEquals(Arrays.asList("", "Red River Fiddlers", "", "2019"), tags(infos.get(1)));
        assertEquals(Arrays.asList("", "", "", ""), tags(infos.get(2)));
    }

    private static List<String> tags(TrackInfo info) {
        // Same order as the expected lists: title, artist, album, year.
        return Arrays.asList(info.title, info.artist, info.album, info.year);
    }

    /** The listener's calls in order: "url code" for onError, the StreamInfo (or null) for onStreamInfo. */
    private static List<Object> lookup(String url) throws InterruptedException {
        List<Object> calls = new ArrayList<>();
        await(new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                calls.add(info);
            }

            @Override
            public void onError(String failedUrl, int errorCode) {
                calls.add(failedUrl + " " + errorCode);
            }
        }).execute(url));
        return calls;
    }

    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // After 20 seconds await gives up silently, so a stuck task fails the later assertions
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // AsyncTask turns FINISHED only when its result is handled on the main looper, and
            // Robolectric runs that queued work only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A one-shot loopback server that answers its first request with the given bytes. */
    private static int serve(String response) throws IOException {
        // Port 0 picks a free port, and the socket listens on loopback from here on, so a client
        // connecting before accept is reached still waits in the backlog.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets are closed after one answer, so the server is one-shot and closing
            // marks the end of the body, since no length is sent.
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reading up to the blank line consumes the request headers before replying.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // skip the request
                }
                OutputStream out = client.getOutputStream();
                // ISO-8859-1 writes each character as one byte, which suits these ASCII responses.
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) {
                // the test fails on the missing answer
            }
        }).start();
        return server.getLocalPort();
    }
}
