/*
 * Ends a track info wait on Audio549633 without fetched tags. Dialog 3 goes, the pending task and
 * item are cleared, and dialog 2 opens with only the item's title and description.
 */
package com.selratia.falah_masridi;

final class Audio549633_ShowTrackInfoRunnable implements Runnable
{
    final Audio549633 outer;
    final AudioItem item;

    Audio549633_ShowTrackInfoRunnable(Audio549633 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll resets so the new text starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
