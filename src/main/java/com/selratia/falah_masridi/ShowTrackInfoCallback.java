/*
 * Called with the tags read for an item. It clears the pending task and item, takes title and
 * description from the item and artist, album and year from the tags, and resets the scroll to the
 * top. It then replaces dialog 3 with dialog 2.
 */
package com.selratia.falah_masridi;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	
	final Audio549630 audio;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio549630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tags) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// With no tags, artist, album and year become empty strings rather than null.
		if (tags != null) {
			audio.trackInfoArtist = tags.artist;
			audio.trackInfoAlbum = tags.album;
			audio.trackInfoYear = tags.year; 
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
