package com.selratia.falah_masridi;

final class Audio549632$18 implements Runnable {
    final Audio549632 outer;
    final AudioItem item;

    Audio549632$18(Audio549632 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio549632.clearTrackInfoState(this.outer);
        Audio549632.resetTrackInfoDisplay(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackExtraInfo = "";
        this.outer.trackDescription = this.item.description;
        Audio549632.updateTrackInfoDisplay(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
