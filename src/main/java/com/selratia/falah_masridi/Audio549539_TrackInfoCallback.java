/*
 * Completes an Audio549539 track-info request once a TrackInfo result arrives. It clears the
 * pending task and item, fills the title, description and metadata fields, and replaces dialog 3
 * with dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549539_TrackInfoCallback implements TrackInfoCallback {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539_TrackInfoCallback(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Nulling the pending task and item before the dialog is shown means the activity no
        // longer holds the finished request.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
