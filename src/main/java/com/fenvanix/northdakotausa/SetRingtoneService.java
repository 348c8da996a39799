/*
 * Handles one intent per call on the IntentService worker thread: it reads the item, folder and
 * type extras, opens one input stream and builds a single ContentValues row for the copy. On
 * Android Q and later the row is inserted first and the bytes are streamed into the URI MediaStore
 * returns; on older releases the bytes are written to a file first and the row then points at it.
 * Any IOException or RuntimeException along the way still ends the call with the ERROR broadcast.
 */
package com.fenvanix.northdakotausa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4):
 * copies it into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore and RingtoneManager, then broadcasts RINGTONE_SET or ERROR. Asset tracks are read
 * from AUDIO_FOLDER in the assets, others from their address.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra names and the two broadcast actions, so senders and receivers must build
     * their names with this same prefix.
     */
    private static final String PREFIX = "com.fenvanix.northdakotausa.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE is handled as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays "ERROR" unless a MediaStore URI is obtained and made the default; an exception
        // jumps straight to the broadcast with this value, and a null item fails the same way.
        String result = "ERROR";
        // With a non-empty folder an asset is opened at folder + "/" + uri, e.g. folder "audio"
        // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens uri as it is. The
        // stream is closed when the block ends, on failure too.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            // The last path segment names the copy and supplies the extension for the MIME type,
            // e.g. ".../song.mp3" gives "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than alarm or notification lands in the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension MimeTypeMap does not know gives a null MIME type, which is stored as
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore owns the file: it is made pending, written through the resolver,
                // then published.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING 1 keeps the row hidden from other apps until the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = resolver.insert(table, values);
                // A null insert leaves sound null, so the result stays ERROR.
                if (sound != null) {
                    try (OutputStream out = resolver.openOutputStream(sound)) {
                        copy(in, out);
                    }
                    // The output stream is already closed here, so the row is published only after
                    // every byte is written; clearing makes the update change IS_PENDING alone.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(sound, values, null, null);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder is missing and cannot be
                // made, the FileOutputStream below throws and the result is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // Read after the output stream is closed, so the size covers all written bytes.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // Drops any earlier row for the same path first, so setting the same track twice
                // leaves one row, not two.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                sound = resolver.insert(table, values);
            }
            if (sound != null) {
                // The type decides which default changes: ringtone, notification sound or alarm.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        }
        Intent broadcast = new Intent(PREFIX + result);
        // The DEFAULT category lets receivers whose filter lists that category match this
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies in 8 KB chunks until read reports the end of the stream; neither stream is closed
     * here, since the callers' try-with-resources own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
