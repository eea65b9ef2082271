/*
 * Shows dialog 2 on the owning Audio549542 for one item, with only its title and description.
 * Dialog 3 is removed first, and the pending task and item are cleared.
 */
package com.selratia.falah_masridi;

final class Audio549542_ShowTrackInfoRunnable
    implements Runnable {
    
    @Override
    public final void run() {
        // Same field updates as the null-info path of Audio549542_TrackInfoCallback.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset to 0 and the flag set before showDialog(2) runs.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    
    final Audio549542 outer;
    final AudioItem item;
	
    Audio549542_ShowTrackInfoRunnable(final Audio549542 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
    }
    
}
