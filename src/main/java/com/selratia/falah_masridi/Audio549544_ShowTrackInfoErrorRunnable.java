/*
 * Removes dialog 3 on the owning Audio549544, then shows a long toast saying track info could not
 * be fetched; no info fields change.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549544_ShowTrackInfoErrorRunnable
	implements Runnable
{

	final Audio549544 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio549544_ShowTrackInfoErrorRunnable(Audio549544 audio549544)
	{
		activity = audio549544;
	}
}
