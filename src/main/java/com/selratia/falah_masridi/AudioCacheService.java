/*
 * Android service that keeps an in-memory AudioCacheMap of downloaded audio for the cache file
 * named by currentFileName. It hands the work to separate services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads that belong to another cache file. Their results come back as local broadcasts to the
 * four inner receivers, which update the map and rebroadcast outcomes under AudioCache actions.
 * The receivers are registered in onCreate and unregistered in onDestroy, which also saves unsaved
 * changes. A static registry keyed by file name holds maps across instances, so the saver, the
 * loader and file switching can exchange them.
 */
package com.selratia.falah_masridi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {
  /**
   * Stamped on every item status change and after a load or merge; hasChanged compares it with
   * lastSaveTime to decide whether a save is needed.
   */
  private long lastChangeTime;
  /**
   * Takes saveStartTime, not the time the SAVED result arrives, so a change made while a save runs
   * stays unsaved. Example: the save starts at 1000, a change lands at 1500 and SAVED arrives at
   * 2000; lastSaveTime becomes 1000, which is below 1500, so hasChanged stays true.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Incremented once per download queued in download and decremented in endTrackedDownload; the
   * foreground notification stays up while it is above zero.
   */
  private int activeDownloads;
  /**
   * Name of the cache file the in-memory map belongs to; empty until switchFile sets it through
   * switchCache.
   */
  private String currentFileName = "";
  /**
   * When a save result arrives and this is non-empty, a load of that name starts; startLoader and
   * a matching LOADED result clear it.
   */
  private String nextFileName = "";

  private CacheItemListener listener;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Reports the outcome of file deletions done by AudioCacheMap as a DELETED broadcast on success
   * or an ERROR broadcast carrying a message on failure.
   */
  private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String key, String path, boolean result) {
      if (result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Initial map; onCreate replaces it only when it is null or EMPTY_MAP, and in either case
   * attaches the item listener.
   */
  AudioCacheMap cache = new AudioCacheMap(cacheMapListener);
  /**
   * Each status change stamps lastChangeTime, which marks the cache as unsaved. It then broadcasts
   * STATUS_CHANGE with the state name and key, and forwards the change to listener when one is
   * set.
   */
  private PendingTask.CacheItemListener cacheItemListener = new PendingTask.CacheItemListener() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.selratia.falah_masridi.extra.STATUS", status.name());
      intent.putExtra("com.selratia.falah_masridi.extra.FILE", fileName);
      localBroadcastManager.sendBroadcast(intent);
      if(listener != null) {
        listener.onStatusChanged(fileName, status);
      }
    }
  };

  private Set<String> pendingDownloads;  // Used to keep track of when to stop the service

  private String loadingFileName;
  private String savingFileName;

  /**
   * Static, so it is shared by every instance and outlives onDestroy; created lazily on the first
   * put as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Blank names are ignored, and a null cache removes the entry for the name instead of storing
   * null.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cache) {
    if(fileName == null || fileName.length() <= 0) return;
    if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
    if(cacheMaps == null) return;
    if(cache != null) {
      cacheMaps.put(fileName, cache);
    } else {
      cacheMaps.remove(fileName);
    }
  }
  /**
   * Returns null for a blank name, before any put, or when the name has no map.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if(fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
    return cacheMaps.get(fileName);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder that wraps this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before anything else here, because the receivers and both listeners send and
    // register through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkState.init(this);
    // The directory is set statically on AudioCacheMap, so it applies to maps created by any
    // instance; it lies under the app's private files directory.
    AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getPath());

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The id "audio_cache" must match the one used
    // in getNotificationBuilder, and the channel is low importance, hidden on the lock screen and
    // silent.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    if(cache == null || cache == AudioCacheMap.EMPTY_MAP) {
      cache = new AudioCacheMap(cacheMapListener);
    }
    cache.cacheItemListener = cacheItemListener;

    // Each receiver is registered only while its field is null; onDestroy nulls the fields, so a
    // recreated service registers them again.
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.selratia.falah_masridi.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.selratia.falah_masridi.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.selratia.falah_masridi.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in progress, so startSaver's duplicate check and the saver results
        // compare against an empty name.
        savingFileName = "";
      }
    }
    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.selratia.falah_masridi.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Starts with no load in progress, so startLoader's duplicate check and the loader results
        // compare against an empty name.
        loadingFileName = "";
      }
    }
    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so results that arrive during teardown no longer reach this
    // instance.
    if(downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if(loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if(updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs after savingFileName was cleared, so a save already running for the same name does not
    // block this final one. Its SAVED result is not received, because the saver receiver is
    // already gone.
    saveCurrentCacheIfChanged();

    // The map stays in the static registry, so its listeners are cleared to stop it from calling
    // into this destroyed instance.
    if(cache != null) {
      cache.cacheItemListener = null;
      cache.cacheMapListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    // START only keeps the service in the started state (download sends it), and SET_ITEM does
    // nothing here.
    if(action.equals("com.selratia.falah_masridi.AudioCache.action.START")) {
    } else if(action.equals("com.selratia.falah_masridi.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFileName; when both are empty,
      // startLoader ignores the request.
      if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) fileName = currentFileName;
      startLoader(fileName);
    } else if(action.equals("com.selratia.falah_masridi.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
      if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) fileName = currentFileName;
      // With ONLY_IF_CHANGED set, the save runs only when hasChanged reports changes since the
      // last completed save.
      if(!intent.getBooleanExtra("com.selratia.falah_masridi.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
        saveCache(fileName);
      }
    } else if(action.equals("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD")) {
      String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.selratia.falah_masridi.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT");
      download(fileUri, overwrite, autoPlay, autoPlayIntent);
    } else if(action.equals("com.selratia.falah_masridi.AudioCache.action.DELETE")) {
      String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
      deleteCached(fileUri);
    } else if(action.equals("com.selratia.falah_masridi.AudioCache.action.SET_ITEM")) {
    }

    // START_NOT_STICKY means the system does not restart the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind on later binds, instead of onBind.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * An empty name is ignored and the current name returns at once. With a current name set, the
   * old map is registered and saved, and the new name is switched to without merging. With no
   * current name yet, the switch merges, so entries gathered before any file was chosen carry into
   * the new map.
   */
  public void switchFile(String fileName) {
    if (fileName.length() > 0) {
      if (cache != null) {
        if(fileName.equals(currentFileName)) return;
        if(currentFileName != null && currentFileName.length() > 0) {
          // The old map stays in the registry under its name, so switching back to that name
          // reuses it instead of loading it again.
          putCacheMap(currentFileName, cache);
          saveCache(currentFileName);
        } else {
          switchCache(fileName, true);
          return;
        }
      }
      switchCache(fileName, false);
    }
  }

  /**
   * An unknown name gets a fresh map at once, holding the current entries when merging,
   * registered under that name, and a load is started. The entries appear when the loader reports
   * LOADED. A known map is reused, and listeners are reattached because onDestroy may have cleared
   * them.
   */
  private void switchCache(String fileName, boolean merge) {
    AudioCacheMap cache = getCacheMap(fileName);
    if (cache == null) {
      AudioCacheMap previous = this.cache;
      this.cache = new AudioCacheMap(cacheMapListener);
      this.cache.cacheItemListener = cacheItemListener;
      if (merge && previous != null) this.cache.mergeFrom(previous);
      putCacheMap(fileName, this.cache);
      startLoader(fileName);
    } else {
      cache.cacheMapListener = cacheMapListener;
      cache.cacheItemListener = cacheItemListener;
      if (merge && this.cache != null && cache != this.cache) cache.mergeFrom(this.cache);
      this.cache = cache;
    }
    currentFileName = fileName;
  }

  public void updateProgress(String fileUri, int progress) {
    if(cache != null) {
      cache.setProgress(fileUri, progress);
    }
  }

  public void setItemStatus(String fileUri, CacheItem.CacheState status) {
    if(cache != null) {
      cache.setStatus(fileUri, status);
    }
  }

  /**
   * Plain download: no overwrite and no autoplay.
   */
  public boolean downloadFile(String fileUri) {
    return download(fileUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file on disk, or newly
   * queued. Returns false when there is no cache, the URI is blank, or the device is offline and
   * no cached copy exists.
   */
  public boolean download(String fileUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    if(isPendingDownload(fileUri)) return true;  // If already being downloaded, just ignore the request and return true

    if(cache != null && fileUri != null && fileUri.length() > 0) {
      // A cached entry counts only if its file still exists; when the file is missing, the code
      // falls through and downloads again.
      if(!overwrite && cache.isCached(fileUri)) {
        String filePath = cache.getFilePath(fileUri);
        if(new File(filePath).exists()) {
          cache.setStatus(fileUri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", fileUri);
          intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", filePath);
          localBroadcastManager.sendBroadcast(intent);
          // The file is in already, so a download-then-play request plays it now.
          if(autoPlay && autoPlayIntent != null) {
            try {
              autoPlayIntent.send();
            } catch (PendingIntent.CanceledException ex) {
            }
          }
          return true;
        }
      }

      if(NetworkState.isOnline()) {
        // Counted only for a download that is queued, as only its result counts it down.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        // Started, not only bound, so the service outlives a screen that unbinds before the result.
        startService(new Intent("com.selratia.falah_masridi.AudioCache.action.START", null, this, AudioCacheService.class));
        cache.setStatus(fileUri, CacheItem.CacheState.QUEUED);

        File directory = new File(cache.getCacheDirectory());
        // The cache directory is created before createFilePath builds a path inside it.
        directory.mkdirs();
        String filePath = cache.createFilePath(fileUri);
        cache.setFilePath(fileUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", fileUri);
        intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", cache.getFilePath(fileUri));
        intent.putExtra("com.selratia.falah_masridi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", autoPlay);
        // Tags the request with the current cache file name. When the result comes back, the
        // receiver compares the tag with currentFileName; a download that finishes after
        // switchFile is therefore forwarded to the updater.
        intent.putExtra("com.selratia.falah_masridi.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.selratia.falah_masridi.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null) intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.selratia.falah_masridi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.selratia.falah_masridi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        AudioCacheService.this.startService(intent);
        // Added only after the downloader is started; from here on the guard at the top of
        // download turns away repeat requests until endTrackedDownload removes the URI.
        addPendingDownload(fileUri);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns false for no cache, a blank URI, the offline state, or an entry that is not cached,
   * and true for a cached entry. When the file exists it is deleted on a background task, and the
   * callback updates the entry and broadcasts the result. When the file is already gone, the entry
   * is reset at once without a broadcast.
   */
  public boolean deleteCached(final String fileUri) {
    if(cache == null || fileUri == null || fileUri.length() <= 0) return false;
    if(NetworkState.isOnline()) {
      if(cache.isCached(fileUri)) {
        final String filePath = cache.getFilePath(fileUri);
        // An empty stored path still returns true, but the entry is left unchanged.
        if(filePath != null && filePath.length() > 0) {
          if (new File(filePath).exists()) {
              new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean result) {
                  if (result) {
                    cache.setCached(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fileUri, filePath);
                  } else {
                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
                  }
                }
              }).execute(filePath);
          } else {
            cache.setCached(fileUri, false);
            cache.setStatus(fileUri, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Asks the loader to read another cache file with MERGE_AND_DELETE set; AudioCacheLoaderReceiver
   * then merges the current entries into that map, adopts it and deletes the file.
   */
  public void mergeAndDelete(String fileName) {

    if(fileName.length() <= 0) return;

    boolean loaded;
    if(fileName.length() <= 0) {
      loaded = false;
    } else {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs == null) {
        loaded = false;
      } else {
        // Reads the flag that setNotFound stores, either after a merge or after FILE_NOT_FOUND;
        // once set, the name is never requested again.
        loaded = prefs.getBoolean("notfound_" + fileName, false);
      }
    }

    // The current file is never merged into itself.
    if(!loaded && !fileName.equals(currentFileName)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
      intent.putExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE", true);
      AudioCacheService.this.startService(intent);
    }
  }

  public boolean containsItem(String fileUri) {
    if(cache != null) {
      return cache.contains(fileUri);
    }
    return false;
  }

  public CacheItem getCacheItem(String fileUri) {
    if(cache != null) {
      return cache.getItem(fileUri);
    }
    // Without a map, callers get CacheItem.empty() rather than null.
    return CacheItem.empty();
  }

  public boolean isFileCached(String fileUri) {
    if(cache != null) {
      return cache.isCached(fileUri);
    }
    return false;
  }

  public String getFilePath(String fileUri) {
    if(cache != null) {
      return cache.getFilePath(fileUri);
    }
    // Without a map, the path is the empty string rather than null.
    return "";
  }

  public void markCached(String fileUri, boolean cached) {
    if(cache != null) {
      cache.setCached(fileUri, cached);
    }
  }

  /**
   * Built once and then reused: each progress update changes its text and bar, so download resets
   * the content text to "" for every new download.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false)
      ;

    }
    return notificationBuilder;
  }

  private void saveCache(String fileName) {
    startSaver(fileName, cache);
  }

  private boolean hasChanged() {
    // Both values are wall-clock milliseconds; they start at 0, so nothing counts as changed until
    // a status change or a load stamps lastChangeTime.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves under currentFileName; startSaver skips the save when the name is blank or a save for it
   * is already running.
   */
  private void saveCurrentCacheIfChanged() {
    if(hasChanged()) {
      long currentTime = System.currentTimeMillis();
      startSaver(currentFileName, cache);
    }
  }

  private void addPendingDownload(String fileUri) {
    // Created lazily; endTrackedDownload sets it back to null once it is empty.
    if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fileUri);
  }

  boolean isPendingDownload(String fileUri) {
    // A null URI or a missing set counts as not pending.
    return ((pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri)));
  }

  /** True while the download of fileUri is queued or under way: what cancelDownload can stop. */
  public boolean canCancelDownload(String fileUri) {
    if(cache == null || fileUri == null || fileUri.length() <= 0) return false;
    CacheItem.CacheState status = cache.getStatus(fileUri);
    return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Only sends the cancel request to FileDownloader; the CANCELLED broadcast later sets the status
   * and ends tracking.
   */
  public void cancelDownload(String fileUri) {
    if(canCancelDownload(fileUri)) {
      Intent intent = new Intent("com.selratia.falah_masridi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", fileUri);
      intent.putExtra("com.selratia.falah_masridi.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.selratia.falah_masridi.extra.AUDIO_CACHE_FILENAME", currentFileName);
      startService(intent);
    }
  }

  /**
   * Ends a download this instance tracks: it leaves pendingDownloads and counts down the
   * foreground notification. The count is clamped at 0 so extra terminal results cannot drive it
   * negative; the last download to end saves the cache before the notification goes away. Other
   * URIs are ignored.
   */
  private void endTrackedDownload(String fileUri) {
    if (isPendingDownload(fileUri)) {
      if (pendingDownloads != null) {
        pendingDownloads.remove(fileUri);
        if (pendingDownloads.isEmpty()) pendingDownloads = null;
      }
      activeDownloads--;
      if (activeDownloads <= 0) {
        activeDownloads = 0;
        saveCurrentCacheIfChanged();
        stopForeground(true);
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Handles FileDownloader results. A result counts as current when its AUDIO_CACHE_FILENAME tag
   * equals currentFileName; otherwise it is applied only when the current map already contains the
   * URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrent;
      String stringValue = intent.getStringExtra("com.selratia.falah_masridi.extra.AUDIO_CACHE_FILENAME");
      if(stringValue != null && stringValue.equals(currentFileName)) {
        isCurrent = true;
      } else {
        isCurrent = false;
      }
      if ("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        if(fileUri != null && fileUri.length() > 0 && (isCurrent || cache.contains(fileUri))) {
          String filePath = intent.getStringExtra("com.selratia.falah_masridi.extra.TO_PATH");
          cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
          // Adding a URI that is already queued here changes nothing, because the set holds each
          // URI only once.
          addPendingDownload(fileUri);
          Intent localIntent = new Intent();
          localIntent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", fileUri);
          localIntent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", filePath);
          localBroadcastManager.sendBroadcast(localIntent);
        }
      }
      if ("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        if(fileUri != null && fileUri.length() > 0) {
          String filePath = intent.getStringExtra("com.selratia.falah_masridi.extra.TO_PATH");
          // A download of another cache file is handed to the updater, which then sends the
          // autoplay intent and the DOWNLOADED broadcast itself.
          boolean forwarded = !isCurrent && stringValue != null && stringValue.length() > 0 && filePath != null && filePath.length() > 0;
          // When the current map also holds the URI, it is marked downloaded here as well.
          // Tracking may then end before the updater replies; the updater's later call to
          // endTrackedDownload finds the URI no longer pending and does nothing.
          if (isCurrent || cache.contains(fileUri)) {
            cache.setCached(fileUri, true);
            cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
            if (!forwarded && intent.getBooleanExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false)) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }
            if (!forwarded) broadcastDownloaded(fileUri, filePath);
            endTrackedDownload(fileUri);
          }
          if(forwarded) {
            // The download belongs to another cache file: let the updater record it there
            Intent intentAudioCacheUpdater = new Intent("com.selratia.falah_masridi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT, before
            // KEY, PATH and the tag are set explicitly.
            if(intent != null) intentAudioCacheUpdater.putExtras(intent.getExtras());
            intentAudioCacheUpdater.putExtra("com.selratia.falah_masridi.extra.AUDIO_CACHE_FILENAME", stringValue);
            intentAudioCacheUpdater.putExtra("com.selratia.falah_masridi.extra.KEY", fileUri);
            intentAudioCacheUpdater.putExtra("com.selratia.falah_masridi.extra.PATH", filePath);
            // From API 26, starting a service from the background requires startForegroundService.
            ContextCompat.startForegroundService(AudioCacheService.this, intentAudioCacheUpdater);
          }
        }
      } else if ("com.selratia.falah_masridi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        if(fileUri != null && fileUri.length() > 0 && (isCurrent || cache.contains(fileUri))) {
          long bytesRead = intent.getLongExtra("com.selratia.falah_masridi.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.selratia.falah_masridi.extra.TOTAL_BYTES", 0);
          String filePath = intent.getStringExtra("com.selratia.falah_masridi.extra.TO_PATH");
          String fileName = "";
          if(filePath != null) {
            // Takes the last path segment. Example: "/files/audio_cache/x.mp3" gives "x.mp3"; a
            // path with neither '/' nor '\\' is used whole.
            int pos = filePath.lastIndexOf('/');
            if(pos < 0) pos = filePath.lastIndexOf('\\');
            if(pos >= 0) {
              fileName = filePath.substring(pos + 1);
            } else {
              fileName = filePath;
            }
          }
          // The bar's maximum is totalBytes and its position is bytesRead; posting with the same
          // id replaces the current notification.
          NotificationCompat.Builder builder = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)bytesRead, false);
          Notification notification = builder.build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.selratia.falah_masridi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        if(fileUri != null && fileUri.length() > 0 && (isCurrent || cache.contains(fileUri))) {
          cache.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
        }
        // Runs even when the current map lacks the URI, so any download queued here stops counting
        // toward the foreground notification.
        endTrackedDownload(fileUri);
      } else if ("com.selratia.falah_masridi.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        if(fileUri != null && fileUri.length() > 0 && (isCurrent || cache.contains(fileUri))) {
          cache.setStatus(fileUri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
          // A blank message falls back to the generic error broadcast, whose FILE extra is empty.
          if(errorMessage == null || errorMessage.length() <= 0) {
            broadcastError();
          } else {
            Intent localIntent = new Intent();
            localIntent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.selratia.falah_masridi.extra.FILE", errorMessage);
            localBroadcastManager.sendBroadcast(localIntent);
          }
        }
        endTrackedDownload(fileUri);
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for forwarded downloads, keyed by the KEY extra. On SAVED it
   * runs the autoplay and sends the DOWNLOADED broadcast that FileDownloaderReceiver held back;
   * every outcome ends the tracking for the key.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.KEY");
        if(fileUri != null && fileUri.length() > 0) {
          String filePath = intent.getStringExtra("com.selratia.falah_masridi.extra.PATH");
          if (intent.getBooleanExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }
          broadcastDownloaded(fileUri, filePath);
          endTrackedDownload(fileUri);
        }
      } else if ("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.KEY");
        endTrackedDownload(fileUri);
      } else if ("com.selratia.falah_masridi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.selratia.falah_masridi.extra.KEY");
        endTrackedDownload(fileUri);
      }
    }
  }
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Handles AudioCacheSaver results, but only for the name in savingFileName; other results are
   * ignored. Each outcome clears savingFileName so a new save can start, then starts any waiting
   * load of nextFileName. Only SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.selratia.falah_masridi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          // Uses the start time of the save, so changes made while it ran still count as unsaved.
          lastSaveTime = saveStartTime;
          Intent localIntent = new Intent();
          localIntent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.selratia.falah_masridi.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(localIntent);
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoader(nextFileName);
            nextFileName = "";
          }
        }
      } else if ("com.selratia.falah_masridi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoader(nextFileName);
            nextFileName = "";
          }
        }
      } else if ("com.selratia.falah_masridi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoader(nextFileName);
            nextFileName = "";
          }
        }
      }
    }
  }
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Handles AudioCacheLoader results. MERGE_AND_DELETE results come from mergeAndDelete; the
   * others come from startLoader and are matched against currentFileName or loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.selratia.falah_masridi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE", false)) {
            boolean mergedAndDeleted = false;
            if(!filename.equals(currentFileName)) {
              AudioCacheMap cache = getCacheMap(filename);
              // Acts only when a map for that name is in the registry.
              if (cache != null) {
                // Take over the loaded map with the current entries merged in, then delete its file
                cache.cacheMapListener = cacheMapListener;
                cache.cacheItemListener = cacheItemListener;
                if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) cache.mergeFrom(AudioCacheService.this.cache);
                AudioCacheService.this.cache = cache;
                // The adopted map replaces the registry entry for the current name, so the entries
                // of both files now live under the current file.
                putCacheMap(currentFileName, AudioCacheService.this.cache);
                // Resolves the name inside the app's private files directory; the delete runs on a
                // background task and its result is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                  });
                  deleteTask.execute(path);
                }
                // Flags the name so mergeAndDelete never requests it again, and drops its registry
                // entry.
                setNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) cacheMaps.remove(filename);
                mergedAndDeleted = true;
              }
            }
            if(mergedAndDeleted) {
              // Stamping the change time makes hasChanged true, so the merged entries are saved by
              // the next conditional save.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // Applied only while the loaded name is still current; a result for a name already
            // switched away from is ignored.
            if (filename != null && filename.equals(currentFileName)) {
              // Merging lets the loaded map from the registry replace this.cache while keeping
              // entries made during the load. Example: the file holds A, and B was queued while
              // loading; the adopted map holds both A and B.
              switchCache(filename, true);
              if (filename.equals(nextFileName)) nextFileName = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.selratia.falah_masridi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.selratia.falah_masridi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        if (intent.getBooleanExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE", false)) {
          // A missing file for a merge request is flagged, so mergeAndDelete does not request it
          // again.
          setNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.selratia.falah_masridi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.selratia.falah_masridi.extra.FILENAME");
        // Errors from merge requests are ignored; only errors for the load in progress are
        // broadcast.
        if (!intent.getBooleanExtra("com.selratia.falah_masridi.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Stores the flag in the private "AudioCacheService" preferences as "notfound_" plus the name;
   * apply writes it to disk in the background.
   */
  private static void setNotFound(Context context, String filename) {
    if(filename == null || filename.length() <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if(prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if(editor == null) return;
    editor.putBoolean("notfound_" + filename, true);
    editor.apply();
  }

  /**
   * Skips a blank name or a name already loading, so repeated LOAD_CACHE requests do not start
   * duplicate loads. loadingFileName is set before the start so that the results can be matched
   * against it.
   */
  private void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if(fileName.equals(nextFileName)) nextFileName = "";
    }
  }

  /**
   * Registers the map under the name before starting the saver, so getCacheMap returns it for that
   * name; a save for a name already being saved is skipped. The start time is kept so that SAVED
   * can move lastSaveTime.
   */
  private void startSaver(String fileName, AudioCacheMap cache) {
    if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCacheMap(fileName, cache);
    intent.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
    savingFileName = fileName;
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Tells local listeners that a download finished, with the source URI and the local path.
   */
  void broadcastDownloaded(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", from);
    intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells local listeners that a cached file was deleted, with the key and the deleted path.
   */
  void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", from);
    intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a load is adopted or a merge completes, naming the cache file.
   */
  void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra and no message, used when no detail is available.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Error carrying a readable message and the key or name it concerns; listeners tell it apart
   * from the generic one by the ERROR_MESSAGE extra.
   */
  void broadcastErrorMessage(String fileName, String message) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.selratia.falah_masridi.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

}
