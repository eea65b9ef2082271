/*
 * Checks how TimeFormatter turns milliseconds into m:ss or h:mm:ss text.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsSecondsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 7999 ms gives 0:07, so partial seconds are dropped, not rounded.
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("3:07", TimeFormatter.format(187000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
