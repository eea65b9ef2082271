/*
 * When run, removes the activity's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549637_ShowTrackInfoErrorRunnable implements Runnable {
	     Audio549637_ShowTrackInfoErrorRunnable(Audio549637 audio) {
	        this.audio = audio;
	     }

	     @Override
	     public final void run() {
	        audio.removeDialog(3);
	        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	     }

		final Audio549637 audio;
	  }
