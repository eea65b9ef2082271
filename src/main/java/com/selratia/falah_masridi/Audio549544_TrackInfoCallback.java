package com.selratia.falah_masridi;

/**
 * Fills the track info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Audio549544_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio549544 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year, so values from the previous item never
		// show.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio549544_TrackInfoCallback(Audio549544 audio549544, AudioItem audioitem)
	{
		this$0 = audio549544;
		val$item = audioitem;
	}
}
