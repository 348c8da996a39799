/*
 * onStartCommand runs on the main thread as each intent arrives and records cancels before the
 * intent is queued. onHandleIntent then works through the queue on one worker thread, streaming
 * each body into a ".part" file and renaming it to TO_PATH on success. Every outcome goes out as a
 * local broadcast carrying the start intent's extras.
 */
package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one start intent at a time, and reports DOWNLOADING, PROGRESS
 * and one of DOWNLOADED, CANCELLED or ERROR. A CANCEL intent is noted as soon as it arrives, so
 * it stops the transfer that is running as well as queued ones started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.fenvanix.northdakotausa.extra.";
    private static final String BROADCAST = "com.fenvanix.northdakotausa.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fenvanix.northdakotausa.FileDownloader.action.CANCEL";

    /**
     * Maps each url to its latest cancel time. It is written on the main thread and read on the
     * worker thread. A later cancel for the same url overwrites the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // Without a TIMESTAMP the cancel is stamped now, so it covers every download of
                // that url started at or before this moment.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing start stamp is 0, so any recorded cancel for the url stops it. For example, a
        // cancel at 1000 stops a start stamped 900 but not one stamped 1100.
        long startTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(path);
        // Writing to a side file means the target only appears once the transfer is complete.
        File temp = new File(path + ".part");

        if (isCancelled(url, startTime)) {
            sendResult(intent, "CANCELLED");
            return;
        }
        sendResult(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared. For example, "audio/mpeg; charset=x"
            // is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }

            // getContentLength gives -1 when the size is unknown, which becomes a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked per chunk, so a cancel during the running transfer takes effect
                    // within one read. The chunk just read is not written.
                    if (isCancelled(url, startTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS broadcast every 500 ms. Because lastReport starts at 0,
                    // the first chunk always reports.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        // A copy is used so the progress extras don't stick to the intent used for
                        // later broadcasts.
                        sendResult(new Intent(intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // Checked again here because both the break and a normal end of the stream land here.
            if (isCancelled(url, startTime)) {
                temp.delete();
                sendResult(intent, "CANCELLED");
            } else if (temp.renameTo(target)) {
                sendResult(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            sendResult(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String url, long startTime) {
        Long cancelTime = cancelTimes.get(url);
        // An equal time counts as cancelled.
        return cancelTime != null && cancelTime >= startTime;
    }

    /**
     * Sends the start intent's extras under the given broadcast name.
     */
    private void sendResult(Intent extras, String name) {
        // Receivers match on the prefix plus the outcome name, under the default category.
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
