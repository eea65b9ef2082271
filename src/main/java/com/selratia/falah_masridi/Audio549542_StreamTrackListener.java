package com.selratia.falah_masridi;

final class Audio549542_StreamTrackListener
    implements StreamInfoTask.TrackListener {
	
    final Audio549542 outer;
    final AudioItem audioItem;
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
    	final Audio549542 activity = outer;
    	AudioItem item = audioItem;
    	activity.showTrackInfo(item, trackInfo);
    }
        
    @Override
    public final void onError(final String uri, final int errorCode) {
        // Only codes -3 and -1 keep the stream URI in lastBadStreamUri.
        switch (errorCode) {
            case -3:
            case -1: {
            	outer.lastBadStreamUri = uri;
            }
            default: {
            	// No info can be had: the wait ends with the error toast.
            	outer.pendingTask = null;
            	outer.pendingItem = null;
            	new Audio549542_ShowTrackInfoErrorRunnable(outer).run();
            }
        }
    }
	
    Audio549542_StreamTrackListener(final Audio549542 outer, final AudioItem audioItem) {
	super();
	this.outer = outer;
	this.audioItem = audioItem;
    }
    
}
