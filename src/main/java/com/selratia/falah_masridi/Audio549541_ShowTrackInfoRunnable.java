package com.selratia.falah_masridi;

final class Audio549541_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio549541 this$0;
  final AudioItem val$item;

  Audio549541_ShowTrackInfoRunnable(Audio549541 paramAudio549541, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio549541;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same dialog result as a successful lookup, but with every info field blank apart from title
    // and description.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
