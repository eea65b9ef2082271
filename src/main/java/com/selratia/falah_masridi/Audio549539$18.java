package com.selratia.falah_masridi;

final class Audio549539$18 implements Runnable {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539$18(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio549539.access$5300(activity);
        Audio549539.access$5500(activity);
        // Fills the same fields as a null lookup result: title and description come from the item,
        // and the rest are cleared.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audio549539.access$5100(activity);
        // Marked ready even without a lookup, so dialog 2 can still open.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
