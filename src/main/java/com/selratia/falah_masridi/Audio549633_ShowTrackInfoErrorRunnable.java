/*
 * Closes dialog 3 on the outer Audio549633 and shows a long toast saying track info could not be
 * had.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549633_ShowTrackInfoErrorRunnable implements Runnable
{
    final Audio549633 outer;

    Audio549633_ShowTrackInfoErrorRunnable(Audio549633 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
