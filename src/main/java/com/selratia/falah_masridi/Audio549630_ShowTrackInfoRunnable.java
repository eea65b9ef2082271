/*
 * Resets the track-info state of the given Audio549630, then fills in the title and description
 * from the item and leaves the other fields blank. It then removes dialog 3, marks track info as
 * showing, and shows dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549630_ShowTrackInfoRunnable implements Runnable {
	
	final Audio549630 audio;
	final AudioItem item;
	
	Audio549630_ShowTrackInfoRunnable(Audio549630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
