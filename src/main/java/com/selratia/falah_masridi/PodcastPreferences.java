package com.selratia.falah_masridi;

import android.content.Context;

/**
 * The screens' player choice. There is one player, AudioService, so the choice is always STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
