package com.selratia.falah_masridi;

/**
 * What the offline cache knows of one track, kept in an {@link AudioCacheMap} under the track's
 * link: its state, the name of its downloaded file in the cache directory and whether that file
 * is kept.
 */
public class CacheItem {

    /** The download and playback states a cached track goes through. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file in the cache directory; empty while there is none. */
    public String fileName = "";
    /** True while the downloaded file is kept for offline play. */
    public boolean cached;
    /** Position to resume playback at, in milliseconds. */
    public int progress;

    /** The item for a link the cache does not hold: nothing downloaded, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
