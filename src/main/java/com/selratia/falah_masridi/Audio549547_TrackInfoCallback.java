/*
 * Applies a track-info result for one item to the activity. It clears the pending info task and
 * track item and removes dialog 3. It fills the title, description, artist, album and year, then
 * shows dialog 2 at scroll position 0.
 */
package com.selratia.falah_masridi;

final class Audio549547_TrackInfoCallback implements TrackInfoCallback {
    final Audio549547 audio;
    final AudioItem item;

    Audio549547_TrackInfoCallback(Audio549547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item do not
        // remain.
        if (info != null) {
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
