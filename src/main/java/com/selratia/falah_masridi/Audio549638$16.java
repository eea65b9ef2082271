package com.selratia.falah_masridi;

/**
 * Passes track info for one item to the activity. On error it keeps only the returned text, and
 * other statuses have no effect.
 */
final class Audio549638$16
implements StreamInfoTask.TrackListener {
    final /* synthetic */ Audio549638 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio549638$16(Audio549638 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio549638.showTrackInfo(this.this$0, this.val$item, trackInfo2);
    }

    @Override
    public final void onError(String html, int status) {
        // only statuses -3 and -1 keep the returned text
        if (status != -3 && status != -1) {
            return;
        }
        // Replaces any text kept from an earlier error.
        this.this$0.lastBadHtml = html;
    }
}
