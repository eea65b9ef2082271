package com.selratia.falah_masridi;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field empty.
 */
final class Audio549638_ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Audio549638 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio549638_ShowTrackInfoRunnable(Audio549638 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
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
