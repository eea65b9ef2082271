/*
 * Runnable that closes dialog 3 on the given Audio549534, clears its pending task and item, and
 * opens dialog 2 with the item's title and description, every other info field empty and the
 * scroll reset to the top.
 */
package com.selratia.falah_masridi;

final class Audio549534_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio549534 activity;
    final AudioItem item;

    Audio549534_ShowTrackInfoRunnable(Audio549534 audio549534, AudioItem audioitem)
    {
        activity = audio549534;
        item = audioitem;
    }
}
