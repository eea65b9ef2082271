/*
 * Ends a track-info lookup. It closes dialog 3, clears the activity's pending task and item,
 * copies the item's title and description and the result's artist, album and year into the
 * activity's fields, resets the scroll, then opens dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549637_TrackInfoCallback implements TrackInfoCallback {

	     Audio549637_TrackInfoCallback(Audio549637 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	     }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	        this.audio.removeDialog(3);
	        this.audio.pendingTask = null;
	        this.audio.pendingTrackItem = null;
	        this.audio.trackInfoTitle = this.item.title;
	        // A null result still opens the dialog, with artist, album and year blanked so values
	        // from an earlier lookup do not show.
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
	        this.audio.trackInfoScrollY = 0;
	        this.audio.showingTrackInfo = true;
	        this.audio.showDialog(2);
	     }

		final Audio549637 audio;
		final AudioItem item;
	  }
