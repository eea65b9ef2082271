package com.selratia.falah_masridi;

/**
 * Relays listener results to the owning Audio549633 for the given item.
 */
final class Audio549633$16 implements Listeners.ResultListener
{
    final Audio549633 outer;
    final AudioItem item;

    Audio549633$16(Audio549633 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemResult(ListenerStats stats)
    {
        this.outer.setNowPlayingItem(this.item, stats);
    }

    @Override
    public final void onPathSelected(String path, int code)
    {
        // Only codes -3 and -1 record the path; any other code leaves lastBadHtml unchanged.
        if ((code == -3) || (code == -1))
            this.outer.lastBadHtml = path;
    }
}
