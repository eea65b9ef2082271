package com.selratia.falah_masridi;

/**
 * Forwards track info to the activity and keeps the stream URI only for some error codes.
 */
final class Audio549637_StreamTrackListener implements StreamInfoTask.TrackListener {

	     Audio549637_StreamTrackListener(Audio549637 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
	        this.audio.showTrackInfo(this.item, trackInfo);
	     }

	     @Override
	     public final void onError(String uri, int errorCode) {
	        // Other error codes leave lastBadStreamUri unchanged.
	        if(errorCode == -3 || errorCode == -1)
	           this.audio.lastBadStreamUri = uri;
	        // No info can be had: the wait ends with the error toast.
	        this.audio.pendingTask = null;
	        this.audio.pendingTrackItem = null;
	        new Audio549637_ShowTrackInfoErrorRunnable(this.audio).run();
	     }

		final Audio549637 audio;
		final AudioItem item;
	  }
