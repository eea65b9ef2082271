package com.selratia.falah_masridi;

import java.util.Locale;

/**
 * Formats a play position or duration for the player controls: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis the time in milliseconds
     * @return the time as "m:ss" or "h:mm:ss", e.g. "0:00", "3:07", "1:02:03"
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
