/*
 * Runnable that shows dialog 2 using only the item's own title and description: it removes dialog
 * 3, clears the activity's pending task and item, blanks artist, album, year and Shoutcast, and
 * resets the scroll position.
 */
package com.selratia.falah_masridi;

final class TrackInfoFallbackTask implements Runnable {
		final Audio549546 outer;

		final AudioItem item;

		TrackInfoFallbackTask(Audio549546 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoArtist = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
