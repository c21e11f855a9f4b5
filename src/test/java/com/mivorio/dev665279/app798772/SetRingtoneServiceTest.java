/*
 * Drives SetRingtoneService synchronously with an audio item, a folder and a ringtone type, then
 * checks which of the two result actions a LocalBus recorded. An asset track is expected to yield
 * only RINGTONE_SET and become the default alarm sound, whose content is read back and measured. A
 * remote item whose path does not exist is expected to yield only ERROR. Every extra and action
 * name is the shared prefix plus a suffix, so the names here must match the service's own.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev665279.app798772.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private LocalBus setTrack(AudioItem item, int type) {
        // The bus is created with both action names before the service runs, so it can record
        // whichever one the service sends.
        LocalBus bus = new LocalBus(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio265271/radio_playlist_798772_665279_265271")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread and has finished when this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // Idling the main looper delivers anything the service posted there before the recorded
        // actions are read.
        shadowOf(Looper.getMainLooper()).idle();
        return bus;
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        LocalBus bus = setTrack(new AudioItem("Night Tone", "A short tone", "night_tone.mp3", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET]", bus.actions().toString());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        InputStream copy = app.getContentResolver().openInputStream(alarm);
        int length = 0;
        // Reads until read returns -1 and adds up the byte counts; a new buffer is used on each
        // read because only the total length is checked.
        for (int n = copy.read(new byte[4096]); n != -1; n = copy.read(new byte[4096])) {
            length += n;
        }
        // The copied alarm content must come to exactly 15979 bytes, so a partly copied track
        // fails here.
        assertEquals(15979, length);
    }

    @Test
    public void aMissingFileIsAnError() {
        LocalBus bus = setTrack(new AudioItem("Gone", "", "/sdcard/gone.mp3", AudioItem.Type.REMOTE),
                RingtoneManager.TYPE_RINGTONE);
        // A missing file must produce ERROR alone, with no RINGTONE_SET sent before it.
        assertEquals("[ERROR]", bus.actions().toString());
    }
}
