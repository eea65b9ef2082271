package com.selratia.falah_masridi;

final class TrackResultListener implements StreamInfoTask.TrackListener {
	final Audio549537 owner;
	final AudioItem item;

	TrackResultListener(Audio549537 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfoDialog(item, trackInfo);
	}

	/**
	 * Records the address only for error codes -3 and -1; then, as no info can be had, the wait
	 * ends with the error toast.
	 */
	@Override
	public final void onError(String uri, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadStreamUri = uri;
		}
		owner.infoTask = null;
		owner.pendingTrack = null;
		new TrackInfoFailedRunnable(owner).run();
	}
}
