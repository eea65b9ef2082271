package com.selratia.falah_masridi;

/**
 * Forwards track info to the activity and keeps the error HTML only for some error codes.
 */
final class Audio549637$16 implements StreamInfoTask.TrackListener {

	     Audio549637$16(Audio549637 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
	        this.audio.showTrackInfo(this.item, trackInfo);
	     }

	     @Override
	     public final void onError(String html, int errorCode) {
	        // Other error codes leave lastHtml unchanged.
	        if(errorCode == -3 || errorCode == -1)
	           this.audio.lastHtml = html;

	     }

		final Audio549637 audio;
		final AudioItem item;
	  }
