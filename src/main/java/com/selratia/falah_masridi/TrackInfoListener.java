package com.selratia.falah_masridi;

/**
 * Passes stream track info to the activity, together with the item this listener was created for.
 */
final class TrackInfoListener implements StreamInfoTask.TrackListener
{
    private final AudioItem item;

    private final Audio549538 activity;

	TrackInfoListener(Audio549538 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track)
	{
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String uri, int errorCode)
	{
        // Only error codes -3 and -1 keep the uri as lastBadStreamUri.
        if ((errorCode == -3) || (errorCode == -1))
        {
        	activity.lastBadStreamUri = uri;
        }
        // No info can be had: the wait ends with the error toast.
        activity.infoTask = null;
        activity.pendingItem = null;
        new ToastRunnable(activity).run();
	}
}
