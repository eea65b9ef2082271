package com.selratia.falah_masridi;

final class Audio549542$17
    implements TrackInfoCallback {
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio549542.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio549542.access$5100(outer);
        outer.trackInfoShown = true;
        Audio549542.access$5500(outer);
        outer.showDialog(2);
    }

    
    final Audio549542 outer;
    final AudioItem item;
	
    Audio549542$17(final Audio549542 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
    }
    
}
