package com.selratia.falah_masridi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens 549542, 549543 and 549544, each opened from the launcher's list (see ScreenHarness): a
 * tap on the first row plays that track, and "Track info" in the row's context menu shows its info
 * dialog (read from the asset for 542 and 543, from the media stand-in for 544's remote file).
 */
@RunWith(RobolectricTestRunner.class)
public class Screens11Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (String name : Arrays.asList("Audio549542", "Audio549543", "Audio549544")) {
            closeTrackInfo(playFirstTrackAndShowItsInfo(name));
            close();
        }
    }
}
