package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 549630 (a remote file first) and 549634 (an asset first), each opened from the launcher
 * as a user does it (see ScreenHarness): its first track plays when its row is tapped, and "Track
 * info" from the row's context menu shows that track's info dialog, with the tags read from the file.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens13Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        // The remote file's tags, as Android's MediaMetadataRetriever would read them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(MediaServer.BASE_URL + "tone.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        for (String name : Arrays.asList("Audio549630", "Audio549634")) {
            Activity activity = playFirstTrackAndShowItsInfo(name);
            if (name.equals("Audio549630")) {
                // Its first track is the remote file: its tag shows with the item's texts.
                assertEquals(MediaServer.BASE_URL + "tone.wav", item(activity, 0).uri);
                TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
                assertEquals(View.VISIBLE, artist.getVisibility());
                assertEquals("Tone Artist", artist.getText().toString());
            }
            closeTrackInfo(activity);
            close();
        }
    }
}
