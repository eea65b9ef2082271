/*
 * Finishes a track info lookup for one AudioItem on the outer Audio549632. It removes dialog 3,
 * clears the pending task and item, and copies the item's title and description plus the fetched
 * artist, album and year into the outer fields. It then shows dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549632_TrackInfoCallback implements TrackInfoCallback {
    final Audio549632 outer;
    final AudioItem item;

    Audio549632_TrackInfoCallback(Audio549632 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        // A null result leaves those three fields empty rather than stale.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
