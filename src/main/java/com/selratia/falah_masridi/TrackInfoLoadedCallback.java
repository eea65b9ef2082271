/*
 * Called with fetched track info; like ShowTrackInfoRunnable, it clears the pending request, fills
 * the owner's track-info fields and swaps dialog 3 for dialog 2.
 */
package com.selratia.falah_masridi;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio549537 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio549537 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo m) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank, the same result
        // ShowTrackInfoRunnable gives; shoutcast is blank in both cases.
        if (m != null) {
            owner.trackInfoArtist = m.artist;
            owner.trackInfoAlbum = m.album;
            owner.trackInfoYear = m.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
