/*
 * Each intent is handled on the service's worker thread: the file is read, and on success its map
 * is registered with the cache service before the outcome is broadcast.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's files into an {@link AudioCacheMap}, hands the map over with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and no map is
        // registered.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered only when parsing succeeds; unreadable JSON comes back
                // from read as an IOException and yields ERROR.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word becomes the action suffix, so receivers filter on, for example, the
        // action ending in LOADED.
        Intent broadcast = new Intent("com.selratia.falah_masridi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not acted on here; it is only echoed, and defaults to false when
        // absent.
        broadcast.putExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
