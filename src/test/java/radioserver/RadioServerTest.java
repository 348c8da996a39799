package radioserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RadioServerTest {

    private RadioServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(0);
        base = "http://localhost:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playlistStreamAndStatus() throws Exception {
        String pls = fetch("/radio110020.pls");
        assertTrue(pls, pls.contains("File1=" + base + "/radio110020/stream2"));
        assertTrue(pls, pls.contains("File2=" + base + "/radio110020/stream3"));
        assertTrue(fetch("/radio110022.m3u").contains(base + "/radio110022/stream3"));
        assertEquals("<html><body>0,1,0,32,0,32,Stand-in Band - Prairie Evening</body></html>", fetch("/7.html"));

        HttpURLConnection stream = (HttpURLConnection) new URL(base + "/radio110020/stream2").openConnection();
        InputStream in = stream.getInputStream();
        byte[] audio = new byte[2048];
        int read = 0;
        while (read < audio.length) {
            read += in.read(audio, read, audio.length - read);
        }
        assertEquals("audio/mpeg", stream.getContentType());
        assertEquals(0xff, audio[0] & 0xff);
        assertTrue(fetch("/7.html").startsWith("<html><body>1,1,1,32,1,32,"));

        stream.disconnect();
        String status = fetch("/7.html");
        for (long end = System.currentTimeMillis() + 5000; !status.startsWith("<html><body>0,") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            status = fetch("/7.html");
        }
        assertTrue(status, status.startsWith("<html><body>0,1,1,32,1,32,"));
    }

    @Test
    public void unknownPathIsNotFound() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/radio110021.pls").openConnection();
        assertEquals(404, connection.getResponseCode());
    }

    private String fetch(String path) throws Exception {
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
