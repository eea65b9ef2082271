package com.selratia.falah_masridi;

final class Audio549541$16
  implements Listeners.ResultListener
{
  final Audio549541 this$0;
  final AudioItem val$item;

  Audio549541$16(Audio549541 paramAudio549541, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio549541;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStatsLoaded(ListenerStats paramListenerStats)
  {
    Audio549541.access$3300(this.this$0, this.val$item, paramListenerStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text. Any other code is ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.lastBadHtml = paramString;
  }
}
