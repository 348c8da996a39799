/*
 * Stand-in for the stations' real radio servers, which can't be had here. It serves on loopback:
 * the stations' playlist files (/radio1100NN.pls, /radio1100NN.m3u), an endless audio stream at any
 * /radio1100NN/<name> (the frames of tone.mp3 beside this file, repeated) and the status page /7.html,
 * whose figures come from this server's own stream connections and from tone.mp3's frame header and tag.
 * Run: java stubs/radioserver/RadioServer.java [port]   (default port 8000)
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioServer {

    private static final int MAX_LISTENERS = 32;
    private static final int CHUNK = 1024;
    private static final Pattern PLAYLIST = Pattern.compile("/radio1100(2\\d|3[0-5])\\.(pls|m3u)");
    /** Stations 20, 24, 28, 32 have a PLS file, 22, 26, 30, 34 an M3U file, the odd ones none. */
    private static final String[] KINDS = {"pls", "", "m3u", ""};
    private static final Pattern STREAM = Pattern.compile("/radio1100(2\\d|3[0-5])/[^/]+");
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] frames;
    private final int bitrate;
    private final String song;
    private final Set<String> clients = new HashSet<>();
    private int current;
    private int peak;

    private RadioServer(int port, byte[] file) throws IOException {
        int tagEnd = file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3'
                ? 10 + synchsafe(file, 6) : 0;
        frames = Arrays.copyOfRange(file, tagEnd, file.length);
        bitrate = bitrate(frames);
        song = song(file, tagEnd);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static RadioServer start(int port) throws IOException {
        try (InputStream in = RadioServer.class.getResourceAsStream("tone.mp3")) {
            byte[] file = in != null ? in.readAllBytes() : Files.readAllBytes(audioPath());
            return new RadioServer(port, file);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        RadioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stand-in radio server on http://localhost:" + server.port() + "/");
    }

    private static Path audioPath() {
        Path beside = Paths.get("stubs", "radioserver", "tone.mp3");
        return Files.exists(beside) ? beside : Paths.get("tone.mp3");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Matcher playlist = PLAYLIST.matcher(path);
            // Here the status page goes to any User-Agent, while the real servers send it only to
            // a browser's User-Agent and give the audio stream to any other agent.
            if (path.equals("/7.html")) {
                send(exchange, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (playlist.matches() && playlist.group(2).equals(KINDS[Integer.parseInt(playlist.group(1)) % 4])) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "localhost:" + port()) + "/radio1100" + playlist.group(1);
                send(exchange, playlist.group(2).equals("pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                        playlistText(playlist.group(2), base, "Station 1100" + playlist.group(1)));
            } else if (STREAM.matcher(path).matches()) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String playlistText(String kind, String base, String station) {
        StringBuilder text = new StringBuilder(kind.equals("pls") ? "[playlist]\nNumberOfEntries=2\n" : "#EXTM3U\n");
        for (int i = 1; i <= 2; i++) {
            String url = base + "/stream" + (i + 1);
            String title = station + " stream " + (i + 1);
            if (kind.equals("pls")) {
                text.append("File").append(i).append('=').append(url).append("\nTitle").append(i).append('=')
                        .append(title).append("\nLength").append(i).append("=-1\n");
            } else {
                text.append("#EXTINF:-1,").append(title).append('\n').append(url).append('\n');
            }
        }
        return kind.equals("pls") ? text.append("Version=2\n").toString() : text.toString();
    }

    private synchronized String status() {
        // Here the status flag is 1 whenever tone.mp3 held any frames, not only while a source is
        // connected as on the real servers.
        int online = frames.length > 0 ? 1 : 0;
        return current + "," + online + "," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + bitrate + "," + song;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long pause = Math.max(1, CHUNK * 8L / Math.max(1, bitrate));
            for (int at = 0; ; at = (at + CHUNK) % frames.length) {
                out.write(frames, at, Math.min(CHUNK, frames.length - at));
                out.flush();
                Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away or the server stopped
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** Bitrate in kbit/s from the first MPEG audio layer III frame header. */
    private static int bitrate(byte[] b) {
        for (int i = 0; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) {
                int index = (b[i + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    return ((b[i + 1] & 0x18) == 0x18 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index];
                }
            }
        }
        return 0;
    }

    /** "artist - title" (or the title alone) from the ID3v2 tag in front of the frames. */
    private static String song(byte[] b, int tagEnd) {
        String title = "";
        String artist = "";
        int version = tagEnd > 0 ? b[3] : 0;
        for (int at = 10; at + 10 <= tagEnd && b[at] != 0; ) {
            String id = new String(b, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? synchsafe(b, at + 4)
                    : (b[at + 4] & 0xff) << 24 | (b[at + 5] & 0xff) << 16 | (b[at + 6] & 0xff) << 8 | (b[at + 7] & 0xff);
            if (size > 0 && (id.equals("TIT2") || id.equals("TPE1"))) {
                Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                        StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                String text = new String(b, at + 11, size - 1, charsets[b[at + 10] & 3]).replace("\0", "").trim();
                if (id.equals("TIT2")) {
                    title = text;
                } else {
                    artist = text;
                }
            }
            at += 10 + size;
        }
        return artist.isEmpty() ? title : artist + " - " + title;
    }
}
