package com.selratia.falah_masridi;

/**
 * Same display as the loaded callback but with no track details: only title and description are
 * set.
 */
final class Audio549544_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio549544 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio549544_ShowTrackInfoRunnable(Audio549544 audio549544, AudioItem audioitem)
	{
		this$0 = audio549544;
		val$item = audioitem;
	}
}
