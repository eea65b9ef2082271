/*
 * Receives a TrackInfo result for one AudioItem and clears the activity's pending task and item.
 * It copies title and description from the item and artist, album and year from the result, then
 * replaces dialog 3 with dialog 2.
 */
package com.selratia.falah_masridi;

final class Audio549535_TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than stale values.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio549535 activity;
    final AudioItem item;

    Audio549535_TrackInfoCallback(Audio549535 audio549535, AudioItem audioitem)
    {
        activity = audio549535;
        item = audioitem;
    }
}
