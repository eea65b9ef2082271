package com.selratia.falah_masridi;

final class Audio549542$18
    implements Runnable {
    
    @Override
    public final void run() {
        // Same field updates as the null-info path of $17, except that access$5500 runs before the
        // fields are set rather than after.
        outer.removeDialog(3);
        Audio549542.access$5300(outer);
        Audio549542.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio549542.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    
    final Audio549542 outer;
    final AudioItem item;
	
    Audio549542$18(final Audio549542 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
    }
    
}
