/*
 * Completes an Audio549540 track-info request with a TrackInfo result. It clears
 * pendingMetadataTask and pendingItem, fills the trackInfo fields from the item and the result,
 * sets trackInfoShowing, and shows dialog 2 after removing dialog 3.
 */
package com.selratia.falah_masridi;

final class Audio549540_TrackInfoCallback implements TrackInfoCallback {

    final Audio549540 activity;

    final AudioItem item;

    Audio549540_TrackInfoCallback(Audio549540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingMetadataTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;

        // With a null result, artist, album and year become empty strings, so nothing from an
        // earlier track stays visible.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;
        // The new dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;

        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
