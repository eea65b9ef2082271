package com.selratia.falah_masridi;

/**
 * Shows the track info dialog with only the title and description of the specified audio item.
 */
final class Audio549634_ShowTrackInfoRunnable implements Runnable
{
	/**
	 * Removes the wait dialog and shows the track info dialog
	 * based on the title and description of the audio item.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	/**
	 * Containing class
	 */
	final Audio549634 audio;

	/**
	 * Audio item description.
	 */
	final AudioItem item;

	Audio549634_ShowTrackInfoRunnable(Audio549634 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
