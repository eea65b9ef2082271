/*
 * Fills an activity's track-info fields from a lookup result for one item, then opens dialog 2.
 * Before that it removes dialog 3 and clears the activity's pending task and track item.
 */
package com.selratia.falah_masridi;

final class Audio549541_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio549541 activity;
  final AudioItem item;

  Audio549541_TrackInfoCallback(Audio549541 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to empty strings, not null, so values from an
    // earlier item do not remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The dialog opens scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
