package com.selratia.falah_masridi;

final class Audio549541_StreamTrackListener
  implements StreamInfoTask.TrackListener
{
  final Audio549541 this$0;
  final AudioItem val$item;

  Audio549541_StreamTrackListener(Audio549541 paramAudio549541, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio549541;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }

  @Override
  public final void onError(String uri, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text. Any other code leaves it unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadStreamUri = uri;
    }
    // No info can be had: the wait ends with the error toast.
    this.this$0.pendingTask = null;
    this.this$0.pendingTrackItem = null;
    new Audio549541_ShowTrackInfoErrorRunnable(this.this$0).run();
  }
}
