/*
 * Receives file metadata for one item and switches from the progress dialog to the track-info
 * dialog, clearing the pending task and item first. Title and description always come from the
 * item; artist, album and year come from the TrackInfo when one arrives. A null TrackInfo still
 * opens the dialog, with those three fields set to empty strings.
 */
package com.selratia.falah_masridi;

final class Audio549636_TrackInfoCallback implements TrackInfoCallback {

    final Audio549636 activity;
    final AudioItem item;

    Audio549636_TrackInfoCallback(final Audio549636 activity,
                   final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3 is the progress dialog, 2 the track info dialog
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
