/*
 * Removes dialog 3 from the owning activity and shows a long toast saying track info could not be
 * got.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549545_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio549545 owner;
	Audio549545_ShowTrackInfoErrorRunnable(Audio549545 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
