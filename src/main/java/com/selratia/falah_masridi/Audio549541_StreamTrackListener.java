package com.selratia.falah_masridi;

final class Audio549541_StreamTrackListener
  implements StreamInfoTask.TrackListener
{
  final Audio549541 activity;
  final AudioItem item;

  Audio549541_StreamTrackListener(Audio549541 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the returned text. Any other code leaves it unchanged.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadStreamUri = uri;
    }
    // No info can be had: the wait ends with the error toast.
    this.activity.pendingTask = null;
    this.activity.pendingTrackItem = null;
    new Audio549541_ShowTrackInfoErrorRunnable(this.activity).run();
  }
}
