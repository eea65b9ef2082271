package com.selratia.falah_masridi;

final class Audio549541_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio549541 this$0;
  final AudioItem val$item;

  Audio549541_TrackInfoCallback(Audio549541 paramAudio549541, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio549541;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, the fields are blanked so values from a previous track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for an item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog, so dialog creation sees it.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
