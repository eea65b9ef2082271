/*
 * Closes dialog 3, clears the pending info request on the activity, and opens dialog 2 showing
 * only the item's title and description.
 */
package com.selratia.falah_masridi;

/**
 * Shows the track dialog with only the item's title and description.
 */
final class RefreshRunnable implements Runnable
{
	private final Audio549538 activity;
	private final AudioItem item;

	RefreshRunnable(Audio549538 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The artist, album, year and shoutcast fields are blanked, so none of their values can
		// carry over from an earlier item.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
			
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
