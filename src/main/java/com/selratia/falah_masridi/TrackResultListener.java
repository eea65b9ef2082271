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
	 * Records the address only for error codes -3 and -1. Other codes are ignored.
	 */
	@Override
	public final void onError(String formattedAddress, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = formattedAddress;
		}
	}
}
