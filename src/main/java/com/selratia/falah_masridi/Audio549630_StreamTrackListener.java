package com.selratia.falah_masridi;

final class Audio549630_StreamTrackListener implements StreamInfoTask.TrackListener {
	
	final Audio549630 audio;
	final AudioItem item;
	
	Audio549630_StreamTrackListener(Audio549630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 stats) {
		audio.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onError(String uri, int itag) {
		// Only codes -3 and -1 keep the returned uri in lastBadStreamUri; other codes are dropped.
		if (itag != -3 && itag != -1) {
			return;
		}
		audio.lastBadStreamUri = uri;
	}
};
