package com.selratia.falah_masridi;

/**
 * Receives track info results for the captured item.
 */
final class Audio549544_StreamTrackListener
	implements StreamInfoTask.TrackListener
{

	final Audio549544 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String uri, int i)
	{
		switch (i)
		{
		// For codes -3 and -1 the message is kept in lastBadStreamUri.
		case -3: 
		case -1: 
			this$0.lastBadStreamUri = uri;
			break;

		case -2: 
		default:
			break;
		}
		// No info can be had: the wait ends with the error toast.
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		new Audio549544_ShowTrackInfoErrorRunnable(this$0).run();
	}

	Audio549544_StreamTrackListener(Audio549544 audio549544, AudioItem audioitem)
	{
		this$0 = audio549544;
		val$item = audioitem;
	}
}
