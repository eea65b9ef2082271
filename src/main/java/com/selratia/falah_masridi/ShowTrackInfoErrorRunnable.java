/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1).
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio549543 owner;

    ShowTrackInfoErrorRunnable(Audio549543 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
