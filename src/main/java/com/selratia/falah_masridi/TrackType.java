package com.selratia.falah_masridi;

import java.util.Locale;

/**
 * The kind of a playlist entry, as written in the {@code AudioNNNNNN_track_types} string-arrays:
 * a file in the app's assets, a remote file, a live stream, or an M3U list that expands into the
 * tracks it names.
 */
public enum TrackType {
    ASSET,
    FILE,
    LIVE_STREAM,
    M3U;

    /** Reads a track type as written in the arrays (any case); null or empty reads as FILE. */
    public static TrackType parse(String name) {
        if ((name == null) || (name.trim().length() == 0)) {
            return FILE;
        }
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    /** True for a live stream: it cannot be downloaded or set as ringtone. */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
