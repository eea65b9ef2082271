package com.selratia.falah_masridi;

/**
 * Type of a field some audio screens keep beside their cache-service connection; the screens only
 * clear it when that service disconnects, so it has no members.
 */
public class NowPlayingHelper {
}
