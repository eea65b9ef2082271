package com.selratia.falah_masridi;

/**
 * Fills the track info fields from the lookup result, then swaps the progress dialog for the track
 * info dialog.
 */
final class Audio549636_TrackInfoCallback implements TrackInfoCallback {

    final /*synthetic*/ Audio549636 this$0;
    final /*synthetic*/ AudioItem item;

    Audio549636_TrackInfoCallback(final Audio549636 this$0,
                   final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3 is the progress dialog, 2 the track info dialog
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // A null result shows blank artist, album and year; title and description always come from
        // the item.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this lookup gives no shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Opened last, after every field it shows has been set.
        this$0.showDialog(2);
    }
}
