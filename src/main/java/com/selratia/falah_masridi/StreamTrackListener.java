package com.selratia.falah_masridi;

final class StreamTrackListener implements StreamInfoTask.TrackListener {
		final Audio549546 outer;

		final AudioItem item;

		StreamTrackListener(final Audio549546 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			outer.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String uri, int errorCode) {
			// Only error codes -1 and -3 keep the stream's URI on the activity; other codes leave
			// it unchanged.
			switch (errorCode) {
				case -3:
				case -1: {
					outer.lastBadStreamUri = uri;
					break;
				}
				default:
					break;
			}
			// No info can be had: the wait ends with the error toast.
			outer.pendingTask = null;
			outer.pendingItem = null;
			new TrackInfoErrorTask(outer).run();
		}
	}
