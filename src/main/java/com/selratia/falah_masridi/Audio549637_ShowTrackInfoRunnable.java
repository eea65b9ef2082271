/*
 * When run, closes dialog 3, clears the activity's pending task and item, fills the track-info
 * fields from the item's title and description with artist, album, year and stream details blanked
 * and scroll reset, then opens dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549637_ShowTrackInfoRunnable implements Runnable {

	     Audio549637_ShowTrackInfoRunnable(Audio549637 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	     }

	     @Override
	     public final void run() {
	        this.audio.removeDialog(3);
	        this.audio.pendingTask = null;
	        this.audio.pendingTrackItem = null;
	        this.audio.trackInfoTitle = this.item.title;
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";
	        this.audio.trackInfoShoutcast = "";
	        this.audio.trackInfoDescription = this.item.description;
	        this.audio.trackInfoScrollY = 0;
	        this.audio.showingTrackInfo = true;
	        this.audio.showDialog(2);
	     }

		final Audio549637 audio;
		final AudioItem item;
	  }
