/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final AndromoActivity owner;

	TrackInfoFailedRunnable(AndromoActivity audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
