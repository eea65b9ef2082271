package com.selratia.falah_masridi;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are always blank here.
 */
final class Audio549547$18 implements Runnable {
    final Audio549547 audio;
    final AudioItem item;

    Audio549547$18(Audio549547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio549547.clearTrackInfo(audio);
        // Here the dialog is prepared before the fields are set, then the views are updated from
        // them.
        Audio549547.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio549547.updateTrackInfoViews(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
