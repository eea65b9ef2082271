/*
 * Receives track info for one item and ends the wait by removing dialog 3 and clearing the
 * activity's pending task and item. It then fills the activity's track-info fields and shows
 * dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549638_TrackInfoCallback
implements TrackInfoCallback {
    final Audio549638 activity;
    final AudioItem item;

    Audio549638_TrackInfoCallback(Audio549638 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
