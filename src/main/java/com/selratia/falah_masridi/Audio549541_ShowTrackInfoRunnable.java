/*
 * Opens the Audio549541 track-info dialog using only the AudioItem. Title and description are
 * copied, the other text fields are blanked, and the pending task and item are cleared.
 */
package com.selratia.falah_masridi;

final class Audio549541_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio549541 activity;
  final AudioItem item;

  Audio549541_ShowTrackInfoRunnable(Audio549541 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Scroll is reset to 0 so dialog 2 opens at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
