package com.selratia.falah_masridi;

final class Audio549534_StreamTrackListener
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Forwards the result to the activity together with the item it was requested for.
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -1 and -3 keep the returned uri on the activity; -2 and any other code
        // leave it unchanged.
        switch (code)
        {
        case -2:
        default:
            break;

        case -3: 
        case -1: 
            activity.lastBadStreamUri = uri;
            break;
        }
        // No info can be had: the wait ends with the error toast.
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        new Audio549534_ShowTrackInfoErrorRunnable(activity).run();
    }

    final Audio549534 activity;
    final AudioItem item;

    Audio549534_StreamTrackListener(Audio549534 audio549534, AudioItem audioitem)
    {
        activity = audio549534;
        item = audioitem;
    }
}
