/*
 * Receives the result of a track-info lookup, clears the pending request, fills the activity's
 * info fields from the item and the result, and opens dialog 2 scrolled to the top.
 */
package com.selratia.falah_masridi;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    private final Audio549538 activity;
    private final AudioItem item;

	TrackInfoCallbackImpl(Audio549538 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		
		activity.infoTask = null;
		activity.pendingItem = null;
		
		activity.infoTitle = item.title;
			
		// A null result still opens the dialog, with empty artist, album and year and with the
		// title and description taken from the item.
		if (trackInfo != null)
		{
			// Initialise as much info as we can
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
			
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
