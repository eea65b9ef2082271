package com.selratia.falah_masridi;

/**
 * Receives, on the main thread, the tags AssetInfoTask or FileInfoTask read; null when the file
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
