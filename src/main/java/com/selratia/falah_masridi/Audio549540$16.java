package com.selratia.falah_masridi;

final class Audio549540$16 implements StreamInfoTask.TrackListener {

    final Audio549540 activity;

    final AudioItem item;

    Audio549540$16(Audio549540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
 
    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
        Audio549540.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        // Only error statuses -3 and -1 record the returned HTML. Every other status is ignored.
        if (errorStatus != -3 && errorStatus != -1) {
            return;
        }
        activity.lastBadHtml = html;
    }
}
