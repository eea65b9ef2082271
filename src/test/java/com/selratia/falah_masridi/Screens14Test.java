package com.selratia.falah_masridi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The six screens written as copies of a present one (549534, 549535, 549632, 549636, 549637,
 * 549638; their first tracks are an asset, remote files and live streams), each opened from the
 * launcher as a user does it (see ScreenHarness): its first track plays when its row is tapped, and
 * "Track info" from the row's context menu shows that track's info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens14Test extends ScreenHarness {

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (String name : Arrays.asList("Audio549534", "Audio549535",
                "Audio549632", "Audio549636", "Audio549637", "Audio549638")) {
            closeTrackInfo(playFirstTrackAndShowItsInfo(name));
            close();
        }
    }
}
