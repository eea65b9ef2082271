/*
 * Shows dialog 2 on the owning Audio549545 for one track, with only its title and description,
 * after removing dialog 3 and clearing trackInfoTask and trackInfoItem.
 */
package com.selratia.falah_masridi;

final class Audio549545_ShowTrackInfoRunnable implements Runnable {
	final Audio549545 owner;
	final AudioItem track;
	Audio549545_ShowTrackInfoRunnable(Audio549545 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
