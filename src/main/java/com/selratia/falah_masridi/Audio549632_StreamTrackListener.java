package com.selratia.falah_masridi;

final class Audio549632_StreamTrackListener implements StreamInfoTask.TrackListener {
    final Audio549632 outer;
    final AudioItem item;

    Audio549632_StreamTrackListener(Audio549632 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // A successful lookup passes the info with this item to showTrackInfo.
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only error types -3 and -1 store the message in the outer lastBadStreamUri; any other type
        // leaves it unchanged.
        switch (errorType) {
            case -3:
            case -1:
                this.outer.lastBadStreamUri = uri;
                break;
            default:
                break;
        }
        // No info can be had: the wait ends with the error toast.
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        new Audio549632_ShowTrackInfoErrorRunnable(this.outer).run();
    }
}
