package com.selratia.falah_masridi;

final class Audio549540_StreamTrackListener implements StreamInfoTask.TrackListener {

    final Audio549540 activity;

    final AudioItem item;

    Audio549540_StreamTrackListener(Audio549540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
 
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int errorStatus) {
        // Only error statuses -3 and -1 record the stream URI. Every other status leaves it
        // unchanged.
        if (errorStatus == -3 || errorStatus == -1) {
            activity.lastBadStreamUri = uri;
        }
        // No info can be had: the wait ends with the error toast.
        activity.pendingMetadataTask = null;
        activity.pendingItem = null;
        new Audio549540_ShowTrackInfoErrorRunnable(activity).run();
    }
}
