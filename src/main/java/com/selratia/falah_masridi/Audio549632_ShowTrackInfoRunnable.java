/*
 * Removes dialog 3, clears the outer pending task and item, fills the track info fields from the
 * item's title and description alone, then shows dialog 2 from the top.
 */
package com.selratia.falah_masridi;

final class Audio549632_ShowTrackInfoRunnable implements Runnable {
    final Audio549632 outer;
    final AudioItem item;

    Audio549632_ShowTrackInfoRunnable(Audio549632 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // carry over.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
