/*
 * Ends a failed track-info wait by removing dialog 3 and showing the unable-to-get-track-info
 * toast; Audio549535_StreamTrackListener.onError runs it directly.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549535_ShowTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio549535 activity;

    Audio549535_ShowTrackInfoErrorRunnable(Audio549535 audio549535)
    {
        activity = audio549535;
    }
}
