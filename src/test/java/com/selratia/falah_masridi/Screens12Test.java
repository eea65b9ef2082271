package com.selratia.falah_masridi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens 549545 (a live stream first), 549546 and 549547 (an asset first), each opened from the
 * launcher as a user does it (see ScreenHarness): its first track plays when its row is tapped, and
 * "Track info" from the row's context menu shows that track's info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens12Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (String name : Arrays.asList("Audio549545", "Audio549546", "Audio549547")) {
            closeTrackInfo(playFirstTrackAndShowItsInfo(name));
            close();
        }
    }
}
