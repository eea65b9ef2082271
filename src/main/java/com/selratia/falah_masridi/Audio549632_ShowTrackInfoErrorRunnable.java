/*
 * Removes dialog 3 from the outer object, then shows a long toast saying track info could not be
 * got.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549632_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio549632 outer;

    Audio549632_ShowTrackInfoErrorRunnable(Audio549632 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
