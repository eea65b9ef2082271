package com.selratia.falah_masridi;

import android.widget.Toast;

final class Audio549544_ShowTrackInfoErrorRunnable
	implements Runnable
{

	final Audio549544 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio549544_ShowTrackInfoErrorRunnable(Audio549544 audio549544)
	{
		this$0 = audio549544;
	}
}
