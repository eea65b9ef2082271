package com.selratia.falah_masridi;

/**
 * Receives track info results for the captured item.
 */
final class Audio549544_StreamTrackListener
	implements StreamInfoTask.TrackListener
{

	final Audio549544 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String uri, int i)
	{
		switch (i)
		{
		// For codes -3 and -1 the message is kept in lastBadStreamUri.
		case -3: 
		case -1: 
			activity.lastBadStreamUri = uri;
			break;

		case -2: 
		default:
			break;
		}
		// No info can be had: the wait ends with the error toast.
		activity.pendingTask = null;
		activity.pendingItem = null;
		new Audio549544_ShowTrackInfoErrorRunnable(activity).run();
	}

	Audio549544_StreamTrackListener(Audio549544 audio549544, AudioItem audioitem)
	{
		activity = audio549544;
		item = audioitem;
	}
}
