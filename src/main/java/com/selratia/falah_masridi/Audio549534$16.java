package com.selratia.falah_masridi;

final class Audio549534$16
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Forwards the result to the activity together with the item it was requested for.
        Audio549534.access$3300(activity, item, trackinfo2);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned html on the activity. -2 and any other code are
        // ignored.
        switch (code)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            break;
        }
    }

    final Audio549534 activity;
    final AudioItem item;

    Audio549534$16(Audio549534 audio549534, AudioItem audioitem)
    {
        activity = audio549534;
        item = audioitem;
    }
}
