package com.selratia.falah_masridi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens 549539, 549540 and 549541, each opened from the launcher as a user does it (see
 * ScreenHarness): its first track plays when its row is tapped, and "Track info" from the row's
 * context menu shows that track's info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens10Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (String name : Arrays.asList("Audio549539", "Audio549540", "Audio549541")) {
            closeTrackInfo(playFirstTrackAndShowItsInfo(name));
            close();
        }
    }
}
