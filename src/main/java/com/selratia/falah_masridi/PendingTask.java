package com.selratia.falah_masridi;

/**
 * A party that follows the cache's work: it hears of each change of an item's state.
 */
public interface PendingTask {

    /** Told of each state change of an item in an {@link AudioCacheMap}. */
    interface CacheItemListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
