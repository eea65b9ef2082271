/*
 * Receives the outcome of a track info lookup for one AudioItem on Audio549633. It clears the
 * outer pending task and item, fills the outer track fields and swaps dialog 3 for dialog 2. Title
 * and description always come from the item; artist, album and year come from the result.
 */
package com.selratia.falah_masridi;

final class Audio549633_TrackInfoCallback implements TrackInfoCallback
{
    final Audio549633 outer;
    final AudioItem item;

    Audio549633_TrackInfoCallback(Audio549633 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result gives empty fields, not stale ones.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
