/*
 * Checks that SetRingtoneService, started with an AudioItem for a local MP3 file and the alarm
 * type, installs a default alarm sound whose bytes equal that file's bytes. It also checks that
 * the default ringtone stays unset. The test polls for the alarm URI because it may appear only
 * after startCommand returns.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsTheTrackAsTheDefaultSoundOfTheRequestedType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so the test must run from the directory
        // that contains it.
        File tone = new File("stubs/radioserver/tone.mp3");
        AudioItem item = new AudioItem("file://" + tone.getAbsolutePath(), "Tone", "", AudioItem.TrackType.REMOTE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.fenvanix.northdakotausa.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.fenvanix.northdakotausa.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);

        // Reuses AudioCacheServiceTest.waitFor to poll until a default alarm URI exists.
        AudioCacheServiceTest.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(Files.readAllBytes(tone.toPath()), copy.readAllBytes());
        }
        // Only the requested type is set; the ringtone default must still be null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
