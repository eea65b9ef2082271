/*
 * Shows the track-info dialog with only what the item itself holds. It clears the pending request,
 * takes title and description from the item, empties every other field, resets the scroll and
 * swaps dialog 3 for dialog 2.
 */
package com.selratia.falah_masridi;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio549543 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio549543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
