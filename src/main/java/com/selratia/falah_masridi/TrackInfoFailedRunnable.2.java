package com.selratia.falah_masridi;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio549630 audio;
	
	TrackInfoFailedRunnable(Audio549630 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast.makeText needs a Looper thread, so run this on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
