/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast; the stream listener runs this
 * directly when its lookup fails.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549539_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio549539 activity;

    Audio549539_ShowTrackInfoErrorRunnable(Audio549539 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // removeDialog also drops the activity's saved dialog, so a later showDialog(3) builds it
        // anew.
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
