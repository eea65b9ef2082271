package com.selratia.falah_masridi;

/**
 * Callback invoked when track information is obtained.
 * Shows the track info dialog with the obtained track information, if any.
  */
final class Audio549634_TrackInfoCallback implements TrackInfoCallback
{
	/**
	 * Invoked when track information is obtained or failed.
	 * The wait dialog is removed and the track info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year become empty strings rather than null, so
		// the views always get text.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	/**
	 * Containing object
	 */
	final Audio549634 audio;

	/**
	 * Current playlist item for which information was loaded.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * @param audio Containing object
	 * @param item Current playlist item for which track information shall be loaded.
	 */
	Audio549634_TrackInfoCallback(Audio549634 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
