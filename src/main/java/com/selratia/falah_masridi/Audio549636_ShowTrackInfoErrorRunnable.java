/*
 * Closes the track-info progress dialog on the given activity and shows a long toast saying the
 * track info could not be fetched; run() may be posted or called inline.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549636_ShowTrackInfoErrorRunnable implements Runnable {

    final Audio549636 audio;

    Audio549636_ShowTrackInfoErrorRunnable(final Audio549636 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
