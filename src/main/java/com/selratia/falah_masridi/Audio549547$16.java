package com.selratia.falah_masridi;

/**
 * Listener for one AudioItem. It passes track info on to the Audio549547 instance and records page
 * content for some errors.
 */
final class Audio549547$16 implements TrackInfoFetcher.TrackListener {
    final Audio549547 audio;
    final AudioItem item;

    Audio549547$16(Audio549547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
    	// Delegates display to Audio549547 with the item this listener was created for.
    	Audio549547.showTrackInfo(audio, this.item, info);
    }

    @Override
    public final void onError(final String lastHtml, final int errcode) {
        // Only these error codes keep the returned page content.
        switch (errcode) {
            // All other error codes are ignored, leaving lastHtml unchanged.
            case -3:
            case -1:
                this.audio.lastHtml = lastHtml;
        }
    }
}
