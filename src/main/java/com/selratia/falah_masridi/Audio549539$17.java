package com.selratia.falah_masridi;

final class Audio549539$17 implements TrackInfoCallback {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539$17(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        Audio549539.access$5300(activity);
        activity.trackTitle = item.title;
        // A null result clears artist, album and genre to empty strings, so values from an earlier
        // track are not shown.
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audio549539.access$5100(activity);
        // Set before showDialog(2), so the dialog sees the track info as ready.
        activity.trackInfoReady = true;
        Audio549539.access$5500(activity);
        activity.showDialog(2);
    }
}
