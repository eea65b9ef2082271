package com.selratia.falah_masridi;

/**
 * Stream-info listener for one item. Track info goes to showTrackInfo, and failures keep the stream URI
 * only for some statuses.
 */
final class Audio549636_StreamTrackListener implements StreamInfoTask.TrackListener {

    final Audio549636 audio;
    final AudioItem item;

    Audio549636_StreamTrackListener(final Audio549636 audio,
                   final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        audio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only these two statuses keep the stream URI.
        switch (status) {
        // Any other status leaves lastBadStreamUri unchanged.
        case -3:
        case -1:
            audio.lastBadStreamUri = uri;
            break;
        }
        // No info can be had: the wait ends with the error toast.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        new Audio549636_ShowTrackInfoErrorRunnable(audio).run();
    }
}
