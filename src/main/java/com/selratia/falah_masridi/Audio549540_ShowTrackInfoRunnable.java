/*
 * Opens track-info dialog 2 for an item without fetched metadata, after closing dialog 3 and
 * ending any pending lookup.
 */
package com.selratia.falah_masridi;

final class Audio549540_ShowTrackInfoRunnable implements Runnable {

    final Audio549540 activity;

    final AudioItem item;

    Audio549540_ShowTrackInfoRunnable(Audio549540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the track-info dialog using only the item's title and description. All other fields
     * are blank.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both are cleared, as in the callback and the listener, so no lookup counts as pending.
        activity.pendingMetadataTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        // Set before showDialog(2) so the dialog is built for track info.
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
