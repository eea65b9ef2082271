package com.selratia.falah_masridi;

final class Audio549535$17
    implements TrackInfoCallback
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio549535.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown item
        // never carry over.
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
        Audio549535.access$5100(activity);
        // Set before showDialog(2) so the dialog is built for track info.
        activity.showingTrackInfo = true;
        Audio549535.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio549535 activity;
    final AudioItem item;

    Audio549535$17(Audio549535 audio549535, AudioItem audioitem)
    {
        activity = audio549535;
        item = audioitem;
    }
}
