package com.selratia.falah_masridi;

/**
 * Passes track info for one item to the activity. On error it keeps the returned text for some
 * statuses and ends the wait with the error toast.
 */
final class Audio549638_StreamTrackListener
implements StreamInfoTask.TrackListener {
    final /* synthetic */ Audio549638 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio549638_StreamTrackListener(Audio549638 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public final void onError(String uri, int status) {
        // only statuses -3 and -1 keep the returned text
        if (status == -3 || status == -1) {
            // Replaces any text kept from an earlier error.
            this.this$0.lastBadStreamUri = uri;
        }
        // No info can be had: the wait ends with the error toast.
        this.this$0.pendingTask = null;
        this.this$0.pendingTrackItem = null;
        new Audio549638_ShowTrackInfoErrorRunnable(this.this$0).run();
    }
}
