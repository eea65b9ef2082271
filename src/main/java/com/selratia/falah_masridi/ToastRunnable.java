/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
	private final Audio549538 activity;

	ToastRunnable(Audio549538 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
