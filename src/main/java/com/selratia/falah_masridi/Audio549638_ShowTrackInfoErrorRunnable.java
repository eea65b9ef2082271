package com.selratia.falah_masridi;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio549638_ShowTrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Audio549638 this$0;

    Audio549638_ShowTrackInfoErrorRunnable(Audio549638 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
