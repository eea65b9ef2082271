package com.selratia.falah_masridi;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio549633$18 implements Runnable
{
    final Audio549633 outer;
    final AudioItem item;

    Audio549633$18(Audio549633 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.dismissLoadingDialog();
        this.outer.dismissTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // Blanked so that values from a previously shown track do not carry over.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.generateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
