/*
 * Ends the track-info wait for one item and opens the info dialog using only what the item itself
 * holds: title and description come from the AudioItem, while artist, album, year and stream
 * fields are set to empty strings and the scroll position restarts at the top.
 */
package com.selratia.falah_masridi;

final class Audio549636_ShowTrackInfoRunnable implements Runnable {

    final Audio549636 audio;
    final AudioItem item;

    Audio549636_ShowTrackInfoRunnable(final Audio549636 audio,
                   final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
