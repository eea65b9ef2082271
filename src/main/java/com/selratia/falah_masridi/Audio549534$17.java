package com.selratia.falah_masridi;

final class Audio549534$17
    implements TrackInfoCallback
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio549534.access$5300(activity);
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
        Audio549534.access$5100(activity);
        // Set before showDialog(2) so the dialog is built for track info.
        activity.showingTrackInfo = true;
        Audio549534.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio549534 activity;
    final AudioItem item;

    Audio549534$17(Audio549534 audio549534, AudioItem audioitem)
    {
        activity = audio549534;
        item = audioitem;
    }
}
