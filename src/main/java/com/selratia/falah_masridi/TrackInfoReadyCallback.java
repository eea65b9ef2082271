/*
 * Callback that takes the looked-up TrackInfo for one item and fills the activity's fields before
 * showing dialog 2. It removes dialog 3, clears the pending task and item, and takes title and
 * description from the item; artist, album and year come from trackInfo, or become blank strings
 * when trackInfo is null.
 */
package com.selratia.falah_masridi;

final class TrackInfoReadyCallback implements TrackInfoCallback {
		final Audio549546 outer;

		final AudioItem item;

		TrackInfoReadyCallback(Audio549546 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoArtist = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
