/*
 * Shows track info for an AudioItem on Audio549539 without any fetched metadata: only title and
 * description come from the item, and the other text fields are set empty.
 */
package com.selratia.falah_masridi;

final class Audio549539_ShowTrackInfoRunnable implements Runnable {
    final Audio549539 activity;
    final AudioItem item;

    Audio549539_ShowTrackInfoRunnable(Audio549539 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Reset to 0 so the new dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
