package com.selratia.falah_masridi;

/**
 * Listener for one AudioItem. It passes track info on to the Audio549547 instance and records page
 * content for some errors.
 */
final class Audio549547_StreamTrackListener implements StreamInfoTask.TrackListener {
    final Audio549547 audio;
    final AudioItem item;

    Audio549547_StreamTrackListener(Audio549547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
    	// Delegates display to Audio549547 with the item this listener was created for.
    	audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String uri, final int errcode) {
        // Only these error codes keep the returned page content.
        switch (errcode) {
            // All other error codes leave uri unchanged.
            case -3:
            case -1:
                this.audio.lastBadStreamUri = uri;
        }
        // No info can be had: the wait ends with the error toast.
        this.audio.pendingInfoTask = null;
        this.audio.pendingTrackItem = null;
        new Audio549547_ShowTrackInfoErrorRunnable(this.audio).run();
    }
}
