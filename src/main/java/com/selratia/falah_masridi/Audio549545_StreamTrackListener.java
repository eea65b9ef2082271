package com.selratia.falah_masridi;

final class Audio549545_StreamTrackListener implements StreamInfoTask.TrackListener {
	final Audio549545 owner;
	final AudioItem track;
	Audio549545_StreamTrackListener(Audio549545 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// Shows info for the track this listener was built with, not whatever the owner shows now.
		owner.showTrackInfo(track, trackInfo);
	}
	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 keep the page.
		if ((errorCode == -3) || (errorCode == -1)) owner.lastBadStreamUri = uri;
		// No info can be had: the wait ends with the error toast.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		new Audio549545_ShowTrackInfoErrorRunnable(owner).run();
	}
}
