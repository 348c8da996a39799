package com.fenvanix.northdakotausa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one station with the current index and the shuffle and repeat modes.
 * Playlists are made by a PlaylistExpander (from the track arrays) or read back by a
 * PlaylistLoader (from the JSON file a playlist manager saved).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    // MANUAL is a user's next/previous; AUTOMATIC is the player moving on after a track ends
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    // What the player does with this playlist; AudioService keeps it up to date
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    // The order tracks are played in while shuffling; made when first needed
    private List<Integer> shuffleOrder;
    private final Random random = new Random();

    Playlist(List<AudioItem> items, int currentIndex) {
        this.items = items;
        this.currentIndex = currentIndex;
    }

    // True when the track types hold a "web" entry: a remote playlist file that a playlist
    // manager expands into its tracks.
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.from(types[i], files[i]) == AudioItem.TrackType.WEB) {
                return true;
            }
        }
        return false;
    }

    // Playlists need no preparation before use; the screens call this before syncing.
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // Null for an index outside the list
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // -1 when there is no current track
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // Moves to the next track in play order. ONE_TRACK repeats the track when the player moves on
    // by itself; at the end ALL_TRACKS starts again (reshuffled when shuffling) and OFF stays.
    // Returns false when there is no next track.
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = order().get(0);
            return true;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffleOrder = shuffled(-1);
                order = shuffleOrder;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    // Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last
    // and the other modes stay. Returns false when there is no previous track.
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        if (!isValidIndex(currentIndex)) {
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return shuffled(-2);
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffleOrder = shuffled(currentIndex);
        }
        return shuffleOrder;
    }

    // All indexes: in list order for first == -2; otherwise shuffled, with first (when valid)
    // leading, or for first == -1 with the current track not leading.
    private List<Integer> shuffled(int first) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (first == -2) {
            return order;
        }
        Collections.shuffle(order, random);
        if (isValidIndex(first)) {
            order.remove(Integer.valueOf(first));
            order.add(0, first);
        } else if (order.size() > 1 && order.get(0) == currentIndex) {
            Collections.swap(order, 0, 1);
        }
        return order;
    }

    // The same playlist: the same id. False for null.
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    // The very same object
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A screen reads them from resources
     * (no network); a playlist manager expands them, fetching each "web" entry over HTTP as a
     * PLS or M3U file whose entries become live tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String genre;
        public String category;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        // A playlist's name defaults to its folder (see build), so the folder is kept too.
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.from(entry(types, i), files[i])));
            }
            return this;
        }

        // Appends the tracks; a failed fetch or a cancel makes build() return null.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.from(entry(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.WEB) {
                        items.addAll(parse(files[i], fetch(files[i]), entry(titles, i),
                                entry(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                synchronized (this) {
                    if (!isCancelled()) {
                        state = PlaylistLoader.LoaderState.FINISHED;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items), items.isEmpty() ? -1 : 0);
            playlist.id = id;
            playlist.name = name != null ? name : folder;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.category = category;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        // May be called from another thread; an open fetch is cut off.
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(address).openConnection();
            connection = open;
            try {
                open.setConnectTimeout(15000);
                open.setReadTimeout(15000);
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + open.getResponseCode() + " for " + address);
                }
                return read(open.getInputStream());
            } finally {
                connection = null;
                open.disconnect();
            }
        }

        // A PLS file ("[playlist]", FileN=, TitleN=) or an M3U file (addresses, "#EXTINF:-1,Title").
        // Each entry becomes a live track; one without a title takes the web entry's title.
        static List<AudioItem> parse(String address, String text, String title, String description)
                throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String entryTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                    boolean file = key.startsWith("file");
                    if (file || key.startsWith("title")) {
                        try {
                            int number = Integer.parseInt(key.substring(file ? 4 : 5));
                            String[] entry = entries.get(number);
                            if (entry == null) {
                                entries.put(number, entry = new String[2]);
                            }
                            entry[file ? 0 : 1] = line.substring(equals + 1).trim();
                        } catch (NumberFormatException e) {
                            // not a numbered entry
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.put(entries.size(), new String[]{line, entryTitle});
                    entryTitle = null;
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null && entry[0].length() > 0) {
                    String uri = new URL(new URL(address), entry[0]).toString();
                    String trackTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                    tracks.add(new AudioItem(uri, trackTitle, description, AudioItem.TrackType.LIVE));
                }
            }
            if (tracks.isEmpty()) {
                throw new IOException("No tracks in " + address);
            }
            return tracks;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time it was saved, and reads
     * it back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException for a missing file and IOException for a bad one.
        public void load(Context context, String filename) throws IOException {
            if (state != LoaderState.PENDING) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text = read(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        // The playlist read by load, or null when nothing was read
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", now);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("description", playlist.description)
                    .put("author", playlist.author).put("genre", playlist.genre)
                    .put("category", playlist.category).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("expandMode", playlist.expandMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items, json.getInt("currentIndex"));
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            playlist.category = json.optString("category", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            return playlist;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
