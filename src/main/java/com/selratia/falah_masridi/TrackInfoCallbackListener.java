/*
 * Receives fetched track info, clears the owner's pending request and track, fills its track-info
 * fields and swaps dialog 3 for dialog 2. Title and description always come from the item; artist,
 * album and year come from the result, or are empty when the result is null.
 */
package com.selratia.falah_masridi;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final Audio549543 owner;
    final AudioItem item;

    TrackInfoCallbackListener(Audio549543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        TrackInfo pastedTrackInfo = trackInfo;
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        if (pastedTrackInfo != null) {
            owner.trackInfoArtist = pastedTrackInfo.artist;
            owner.trackInfoAlbum = pastedTrackInfo.album;
            owner.trackInfoYear = pastedTrackInfo.year;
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
