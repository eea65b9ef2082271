package com.selratia.falah_masridi;

final class TrackResultListener implements Listeners.ResultListener {
		final Audio549546 outer;

		final AudioItem item;

		TrackResultListener(final Audio549546 this$0, AudioItem item) {
			outer = this$0;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackInfo) {
			outer.handleTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only error codes -1 and -3 keep the returned HTML on the activity; other codes are
			// ignored.
			switch (errorCode) {
				case -3:
				case -1: {
					outer.lastBadHtml = html;
					break;
				}
				default:
					break;
			}
		}
	}
