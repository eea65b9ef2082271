package com.selratia.falah_masridi;

/**
 * Callback invoked when track information is obtained or fails.
 */
final class Audio549634_StreamTrackListener implements StreamInfoTask.TrackListener
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onError(String uri, int presumedReason)
	{
		// Only presumed reasons -1 and -3 keep the uri in lastBadStreamUri. Every other reason leaves
		// it unchanged.
		switch (presumedReason) {
		case -1:
		case -3:
			audio.lastBadStreamUri = uri;
			break;
		}
		// No info can be had: the wait ends with the error toast.
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		new Audio549634_ShowTrackInfoErrorRunnable(audio).run();
	}

	/**
	 * Containing object
	 */
	final Audio549634 audio;

	/**
	 * Current playlist item for which information was loaded.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * @param audio Containing object
	 * @param item Current playlist item for which track information shall be loaded.
	 */
	Audio549634_StreamTrackListener(Audio549634 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
