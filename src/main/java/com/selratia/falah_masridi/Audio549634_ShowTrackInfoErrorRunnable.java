package com.selratia.falah_masridi;

import android.widget.Toast;

/**
 * Removes the wait dialog and displays an error message
 * explaining the unavailability of track information.
 */
final class Audio549634_ShowTrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		// Only dialog 3 is removed. No track info fields change and dialog 2 is not shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Containing object
	 */
	final Audio549634 audio;

	Audio549634_ShowTrackInfoErrorRunnable(Audio549634 audio)
	{
		this.audio = audio;
	}
}
