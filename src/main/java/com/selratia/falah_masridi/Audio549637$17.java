package com.selratia.falah_masridi;

/**
 * Fills the track info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio549637$17 implements TrackInfoCallback {

	     Audio549637$17(Audio549637 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	     }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	        this.audio.removeDialog(3);
	        Audio549637.access$5300(this.audio);
	        this.audio.trackInfoTitle = this.item.title;
	        // With a null result the artist, album and year are blanked, so only the item's title
	        // and description remain.
	        if(trackInfo != null) {
	           this.audio.trackInfoArtist = trackInfo.artist;
	           this.audio.trackInfoAlbum = trackInfo.album;
	           this.audio.trackInfoYear = trackInfo.year;
	        } else {
	           this.audio.trackInfoArtist = "";
	           this.audio.trackInfoAlbum = "";
	           this.audio.trackInfoYear = "";
	        }

	        this.audio.trackInfoShoutcast = "";
	        this.audio.trackInfoDescription = this.item.description;
	        Audio549637.access$5100(this.audio);
	        // All fields are set before showDialog so that the dialog reads the new values.
	        this.audio.showingTrackInfo = true;
	        Audio549637.access$5500(this.audio);
	        this.audio.showDialog(2);
	     }

		final Audio549637 audio;
		final AudioItem item;
	  }
