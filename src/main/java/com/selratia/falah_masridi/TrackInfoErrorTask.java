/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
		private final Audio549546 outer;

		TrackInfoErrorTask(final Audio549546 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
