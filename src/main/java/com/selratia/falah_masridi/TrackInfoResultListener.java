/*
 * Forwards a successful stream-info result to owner.showTrackInfo; on error it clears the pending
 * request and shows the error toast.
 */
package com.selratia.falah_masridi;

final class TrackInfoResultListener implements StreamInfoTask.TrackListener {
    final Audio549543 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio549543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 stats) {
        owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String uri, int resultCode) {
        switch (resultCode) {
            // Only codes -3 and -1 record the failing URI in lastTrackInfoSource; other codes
            // leave it unchanged.
            case -3:
            case -1:
                owner.lastTrackInfoSource = uri;
                break;
            default:
                break;
        }
        // No info can be had: the wait ends with the error toast.
        owner.pendingTrackInfoTask = null;
        owner.pendingTrack = null;
        // run is called directly, so the dialog and toast work happens on the thread that delivers
        // this callback.
        new ShowTrackInfoErrorRunnable(owner).run();
    }
}
