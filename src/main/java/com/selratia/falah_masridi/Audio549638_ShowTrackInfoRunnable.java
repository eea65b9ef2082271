/*
 * Ends a track lookup without looked-up data, clearing the activity's pending lookup and filling
 * its shared track info fields before opening the info dialog.
 */
package com.selratia.falah_masridi;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field empty.
 */
final class Audio549638_ShowTrackInfoRunnable
implements Runnable {
    final Audio549638 activity;
    final AudioItem item;

    Audio549638_ShowTrackInfoRunnable(Audio549638 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing both pending fields marks no lookup in progress, as the other result callbacks
        // also do.
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Starts the dialog at the top instead of an earlier item's scroll offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
