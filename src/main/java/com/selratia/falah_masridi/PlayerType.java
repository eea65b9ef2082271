package com.selratia.falah_masridi;

/**
 * The kind of player the screens use: AudioService, which plays both files and streams.
 */
public enum PlayerType {
    STREAM
}
