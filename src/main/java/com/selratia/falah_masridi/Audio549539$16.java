package com.selratia.falah_masridi;

final class Audio549539$16 implements TrackInfoRequest.TrackListener {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539$16(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio549539.access$3300(activity, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other error code is ignored.
        if(code != -3 && code != -1)
            return;
        activity.trackInfoError = message;
    }
}
