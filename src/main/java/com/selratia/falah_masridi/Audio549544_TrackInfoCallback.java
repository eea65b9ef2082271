/*
 * Takes a track-info result for one item and clears the activity's pending task and item. It
 * copies the title, description and any artist, album and year into the activity's fields, then
 * opens dialog 2 scrolled to the top.
 */
package com.selratia.falah_masridi;

final class Audio549544_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio549544 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// With a null result the three detail fields become empty strings.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio549544_TrackInfoCallback(Audio549544 audio549544, AudioItem audioitem)
	{
		activity = audio549544;
		item = audioitem;
	}
}
