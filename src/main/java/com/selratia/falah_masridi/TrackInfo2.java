package com.selratia.falah_masridi;

/**
 * A live stream's status as its server's status page gives it: the title now playing, whether
 * the stream is online, listener counts and bitrate.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;

    TrackInfo2(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** Stands for "no status known"; callers compare it by reference. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title now playing, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
