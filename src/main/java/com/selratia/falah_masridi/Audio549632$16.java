package com.selratia.falah_masridi;

final class Audio549632$16 implements ListenerStatsRequest.ResultListener {
    final Audio549632 outer;
    final AudioItem item;

    Audio549632$16(Audio549632 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        // A successful lookup passes the stats with this item to showTrackInfo.
        Audio549632.showTrackInfo(this.outer, this.item, listenerStats);
    }

    @Override
    public final void onError(String resultString, int errorType) {
        // Only error types -3 and -1 store the message in the outer trackInfoMessage; any other
        // type is ignored.
        switch (errorType) {
            case -3:
                break;
            case -1:
                break;
            default:
                return;
        }
        this.outer.trackInfoMessage = resultString;
    }
}
