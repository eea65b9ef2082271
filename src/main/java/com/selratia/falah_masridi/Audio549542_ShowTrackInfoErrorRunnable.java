/*
 * Ends a failed track-info wait: removes dialog 3 from the activity and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549542_ShowTrackInfoErrorRunnable
    implements Runnable {
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    
    final Audio549542 outer;
	
    Audio549542_ShowTrackInfoErrorRunnable(final Audio549542 outer) {
		super();
		this.outer = outer;
    }
    
}
