package com.selratia.falah_masridi;

/**
 * Relays listener results to the owning Audio549633 for the given item.
 */
final class Audio549633_StreamTrackListener implements StreamInfoTask.TrackListener
{
    final Audio549633 outer;
    final AudioItem item;

    Audio549633_StreamTrackListener(Audio549633 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 stats)
    {
        this.outer.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 record the uri; any other code leaves lastBadStreamUri unchanged.
        if ((code == -3) || (code == -1))
            this.outer.lastBadStreamUri = uri;
        // No info can be had: the wait ends with the error toast.
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        new Audio549633_ShowTrackInfoErrorRunnable(this.outer).run();
    }
}
