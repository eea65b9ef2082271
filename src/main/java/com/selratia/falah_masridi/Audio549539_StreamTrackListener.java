package com.selratia.falah_masridi;

final class Audio549539_StreamTrackListener implements StreamInfoTask.TrackListener {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539_StreamTrackListener(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri; every other error code leaves it unchanged.
        if(code == -3 || code == -1)
            activity.lastBadStreamUri = uri;
        // No info can be had: the wait ends with the error toast.
        activity.pendingTask = null;
        activity.pendingItem = null;
        new Audio549539_ShowTrackInfoErrorRunnable(activity).run();
    }
}
