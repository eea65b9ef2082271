/*
 * Ends a failed track-info wait by removing dialog 3 and showing an error toast.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549638_ShowTrackInfoErrorRunnable
implements Runnable {
    final Audio549638 activity;

    Audio549638_ShowTrackInfoErrorRunnable(Audio549638 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
