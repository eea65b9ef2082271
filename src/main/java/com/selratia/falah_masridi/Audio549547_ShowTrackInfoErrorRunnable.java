/*
 * Ends a failed lookup: removes dialog 3 from the activity and shows the unable-to-get-track-info
 * message as a long toast.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549547_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio549547 audio;

    Audio549547_ShowTrackInfoErrorRunnable(Audio549547 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(audio,
        		    R.string.unable_to_get_track_info,
        		    Toast.LENGTH_LONG).show();
    }
}
