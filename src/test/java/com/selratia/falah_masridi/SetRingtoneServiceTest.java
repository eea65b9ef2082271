/*
 * Drives SetRingtoneService the way the screens do: each test builds the request intent, runs its
 * handler on the test thread, then idles the main looper so the service's local broadcasts reach a
 * receiver that records their short action names. One test sets an asset as ringtone, notification
 * and alarm in turn and checks the media store row behind each default; the other checks that a
 * live stream is refused with nothing written.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application app;
    /**
     * Holds the last segment of each broadcast action received, in arrival order; JUnit makes a
     * fresh instance per test, so each test starts with it empty.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
        // Broadcasts that carry the default category still match, since every category of an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so ...SetRingtoneService.RINGTONE_SET is
                // stored as RINGTONE_SET.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Sends the screens' request and runs it. */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly does the work synchronously here, so it has ended before
        // the looper runs.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper's handler, so broadcasts reach
        // the receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultOfEachType() throws Exception {
        byte[] asset = readAll(app.getAssets().open("audio/chime.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The folder extra audio with the name chime.wav is expected to name the same asset as
            // the bytes read above.
            setAs(new AudioItem("chime.wav", "Chime", "", TrackType.ASSET), types[i]);

            // The default is a media store entry, marked for its type, holding the asset's audio.
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(asset, readAll(app.getContentResolver().openInputStream(defaultUri)));
            // The row must carry a 1 in the flag column for the type just set.
            try (Cursor row = app.getContentResolver().query(defaultUri, new String[] {flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
        }
        // One success per type, in order, and no ERROR.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    /**
     * Reads the stream to its end and closes it, even when copying fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        setAs(new AudioItem(MediaServer.BASE_URL + "live.wav", "Live", "", TrackType.LIVE_STREAM),
            RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
