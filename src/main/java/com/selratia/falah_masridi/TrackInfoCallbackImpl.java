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
		
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;
			
		// A null trackInfo still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null)
		{
			// Initialise as much info as we can
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
			
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		activity.refreshTrackInfo();
		
		activity.showDialog(2);
	}
}
