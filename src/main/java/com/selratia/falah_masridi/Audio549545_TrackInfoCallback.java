/*
 * Takes a lookup result for one track and fills the owning Audio549545's track info fields from it
 * and from that track. It then swaps dialog 3 for dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549545_TrackInfoCallback implements TrackInfoCallback {
	final Audio549545 owner;
	final AudioItem track;
	Audio549545_TrackInfoCallback(Audio549545 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Runs even when trackInfo is null: dialog 3 is removed and dialog 2 shown with blank
		// artist, album and year.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = track.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, and the scroll position is reset to 0.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
