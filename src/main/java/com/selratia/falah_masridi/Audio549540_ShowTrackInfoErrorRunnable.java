/*
 * After a failed stream lookup, closes dialog 3 and shows the long unable-to-get-track-info toast.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549540_ShowTrackInfoErrorRunnable implements Runnable {

    final Audio549540 activity;

    Audio549540_ShowTrackInfoErrorRunnable(Audio549540 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The pending task and item are left alone here, because the calling listener clears them
        // first.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
