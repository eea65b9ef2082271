/*
 * Shows dialog 2 for an item with no looked-up details. It clears the pending task and item and
 * removes dialog 3. Title and description come from the item, and artist, album, year and
 * shoutcast become empty strings.
 */
package com.selratia.falah_masridi;

final class Audio549544_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio549544 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio549544_ShowTrackInfoRunnable(Audio549544 audio549544, AudioItem audioitem)
	{
		activity = audio549544;
		item = audioitem;
	}
}
