package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens 549537 (an M3U playlist, expanded by its playlist manager) and 549538 (an asset and a
 * remote file), each opened from the launcher as a user does it (see ScreenHarness): its first
 * track plays when its row is tapped, and "Track info" from the row's context menu shows that
 * track's info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens9Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (String name : Arrays.asList("Audio549537", "Audio549538")) {
            Activity activity = playFirstTrackAndShowItsInfo(name);
            if (name.equals("Audio549537")) {
                // The M3U entry has expanded, through the screen's playlist manager, into the tracks it lists.
                assertEquals(Arrays.asList("Low tone", "High tone", "Chime"), rows(activity));
                assertTrue(started.stream().anyMatch(intent ->
                        "com.selratia.falah_masridi.Audio549537.PlaylistManager.action.EXPAND".equals(intent.getAction())));
            }
            closeTrackInfo(activity);
            close();
        }
    }
}
