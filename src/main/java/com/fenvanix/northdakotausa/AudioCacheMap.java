package com.fenvanix.northdakotausa;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per url. Setters add the item when the url is new. The service,
 * its receivers and the loader, saver and updater threads all use it, so access is synchronized.
 *
 * File format (in app-internal storage): a JSON object keyed by url, each value
 * {"fileName": name in getDirectory(), "downloaded": bool, "state": CacheState name, "progress": int}.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder downloaded audio files are kept in, on external storage under the app's own
     * folder.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fenvanix.northdakotausa/files/audio_cache").getPath();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the url's item is marked downloaded, whatever its file name.
     */
    public synchronized boolean isInCache(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * Never null: a missing key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            itemFor(url).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int position) {
        itemFor(url).progress = position;
    }

    public synchronized void setFileName(String url, String fileName) {
        itemFor(url).fileName = fileName;
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * The same url always gives the same name, keeping the url's audio extension if it has one.
     */
    public String createFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Takes a url key, giving the path of its item's file ("" when it has none), or a cache file
     * name as stored in CacheItem.fileName, giving that file's path.
     */
    public synchronized String getFilePath(String keyOrName) {
        if (keyOrName == null || keyOrName.length() == 0) {
            return "";
        }
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds all of other's items; where both hold a url, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(added);
        }
    }

    /**
     * Reads the named file from app-internal storage; throws FileNotFoundException when it is
     * missing.
     */
    public static AudioCacheMap load(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName", "");
            item.downloaded = entry.optBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.progress = entry.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the named file through a temporary file, so a failed write leaves the old one.
     */
    public void save(Context context, String name) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        String tempName = name + ".tmp";
        try (FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }
}
