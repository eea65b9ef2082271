package com.selratia.falah_masridi;

/**
 * Shows the track dialog with only the item's title and description. refreshTrackInfo runs here
 * before the fields are filled.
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
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
			
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
