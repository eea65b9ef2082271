/*
 * Receives a track info result for the item it was built with. It copies the result, plus that
 * item's title and description, into the owning Audio549542's fields, then removes dialog 3 and
 * shows dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549542_TrackInfoCallback
    implements TrackInfoCallback {
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    
    final Audio549542 outer;
    final AudioItem item;
	
    Audio549542_TrackInfoCallback(final Audio549542 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
    }
    
}
