package com.selratia.falah_masridi;

/**
 * Passes track info for one item to the activity. On error it keeps the returned text for some
 * statuses and ends the wait with the error toast.
 */
final class Audio549638_StreamTrackListener
implements StreamInfoTask.TrackListener {
    final Audio549638 activity;
    final AudioItem item;

    Audio549638_StreamTrackListener(Audio549638 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String uri, int status) {
        // only statuses -3 and -1 keep the returned text
        if (status == -3 || status == -1) {
            // Replaces any text kept from an earlier error.
            this.activity.lastBadStreamUri = uri;
        }
        // No info can be had: the wait ends with the error toast.
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        new Audio549638_ShowTrackInfoErrorRunnable(this.activity).run();
    }
}
