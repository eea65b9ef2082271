/*
 * Removes dialog 3 from an Audio549541 and shows the unable-to-get-track-info toast;
 * Audio549541_StreamTrackListener.onError runs it when the lookup fails.
 */
package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549541_ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio549541 activity;

  Audio549541_ShowTrackInfoErrorRunnable(Audio549541 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
