/*
 * Fills the owner's track-info fields from the item alone, clearing any pending info request, then
 * swaps dialog 3 for dialog 2.
 */
package com.selratia.falah_masridi;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio549537 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio549537 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Opens the track-info dialog from the item alone, with every fetched field blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
