package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one: SET_DOWNLOADED records
 * KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. Broadcasts
 * SAVED or ERROR with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them). Started as
 * a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selratia.falah_masridi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.selratia.falah_masridi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selratia.falah_masridi.extra.KEY");
        String path = intent.getStringExtra("com.selratia.falah_masridi.extra.PATH");
        String result = "ERROR";
        try {
            // The file's map as held in memory, else as saved, else a new one.
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            cache.setFilePath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.selratia.falah_masridi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
