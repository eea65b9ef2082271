package com.selratia.falah_masridi;

import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's items, by track link. Downloaded files live in one cache directory; an
 * item records its file's name there. A map is read from and written to a cache file (JSON) by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater on their worker threads, hence the
 * concurrent map.
 */
public class AudioCacheMap {

    /** Stands for "no map"; never written to. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** Told when the map has deleted an item's file, and whether that worked. */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** Set by AudioCacheService when it is created: the directory downloads go to. */
    private static String cacheDirectory;

    PendingTask.CacheItemListener cacheItemListener;
    DeleteListener cacheMapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        cacheMapListener = listener;
    }

    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public boolean contains(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    /** The item for uri, or an empty item when the map holds none. */
    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /** Keeps or drops the item's file; a file no longer kept is deleted and the deletion reported. */
    public void setCached(final String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item.cached && !cached) {
            final String path = getFilePath(uri);
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        if (cacheMapListener != null) {
                            cacheMapListener.onFileDeleted(uri, path, result);
                        }
                    }
                }).execute(path);
            }
        }
        item.cached = cached;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** Sets the item's state and tells cacheItemListener. */
    public void setStatus(String uri, CacheItem.CacheState status) {
        obtain(uri).state = status;
        if (cacheItemListener != null) {
            cacheItemListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * The path of a downloaded file, given its item's link or the item's fileName; empty when
     * there is no file name.
     */
    public String getFilePath(String uriOrFileName) {
        String name = contains(uriOrFileName) ? getItem(uriOrFileName).fileName : uriOrFileName;
        return ((name == null) || (name.length() == 0)) ? "" : new File(cacheDirectory, name).getPath();
    }

    /** Records the file (a path in the cache directory) downloaded for uri. */
    public void setFilePath(String uri, String path) {
        obtain(uri).fileName = new File(path).getName();
    }

    /** A path in the cache directory for uri's download: the link's hash and its file name. */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hash = String.format("%08x", uri.hashCode());
        return new File(cacheDirectory, (name != null) ? hash + "-" + name : hash).getPath();
    }

    /** Takes in other's items; where both hold a link, other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads a map from a cache file written by {@link #write}. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                map.items.put(uri, item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }

    /** Writes the map to a cache file, replacing it whole or not at all. */
    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        }
        catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** The item for uri, added when the map holds none. */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
