/*
 * Opens dialog 2 for an item using only its title and description. It clears the pending info task
 * and track item, removes dialog 3, and blanks artist, album, year and shoutcast.
 */
package com.selratia.falah_masridi;

final class Audio549547_ShowTrackInfoRunnable implements Runnable {
    final Audio549547 audio;
    final AudioItem item;

    Audio549547_ShowTrackInfoRunnable(Audio549547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll position is reset on every run.
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
