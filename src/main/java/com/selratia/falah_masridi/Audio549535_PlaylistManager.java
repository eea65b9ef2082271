/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a file into a
 * Playlist, expanding the current playlist from string-array resources, and saving it to a file.
 * Each step records a PlaylistStatus in the volatile field and in shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can answer from any context. The static
 * currentPlaylist carries a loaded playlist over to later EXPAND and SAVE intents. Results go out
 * as local broadcasts, and a CANCEL intent sets flags that the worker checks once a load or
 * expansion returns.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio549535_PlaylistManager extends IntentService {

    // One day in milliseconds
    private static final long EXPIRY_AGE = 86400000L;
    private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549535.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549535.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549535.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The value is status.name(), so a receiver can turn it back into a PlaylistStatus with
     * valueOf.
     */
    private static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register with that manager, not with the Context.
     */
    private static final String BROADCAST_ERROR = "com.selratia.falah_masridi.Audio549535.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.falah_masridi.Audio549535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.falah_masridi.Audio549535.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.falah_masridi.Audio549535.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.falah_masridi.Audio549535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String CLASS_NAME = "Audio549535_PlaylistManager";
    /**
     * The trailing dot is cut off to give the shared preferences file name that readStatus and
     * setStatus both use, so both must keep the same expression.
     */
    private static final String PREFIX = "com.selratia.falah_masridi.Audio549535.PlaylistManager.";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel only reaches the loader that is current at
     * that moment.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Static, so a playlist loaded by one instance is still there for EXPAND or SAVE after
     * IntentService has stopped and a new instance has been created.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared here, so later loads and expands on this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio549535_PlaylistManager() {
        super(CLASS_NAME);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. An intent built without
     * this extra falls back to EXPIRY_AGE, so a one-day-old file counts as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context,
                Audio549535_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, loader failure, stale data or an I/O error. Cancellation and
     * hasFailed return without changing the status, so it stays LOADING. The other cases set
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return playlist;
        }
        try {
            // Taken before open, so the age is measured from when the load began and the time
            // spent reading does not count.
            long timestamp = System.currentTimeMillis();
            storage.open(this, filename);
            if (storage.isCancelled()) {
                return playlist;
            }
            if (storage.hasFailed()) {
                return playlist;
            }
            // Example: with storage.timestamp 90,000,000 ms before timestamp and max_age 86,400,000,
            // the file is STALE. A negative age, from a modification time in the future, is stale
            // unless max_age is 0 or less.
            long age = timestamp - storage.timestamp;
            if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            // This catch must come first because FileNotFoundException is an IOException; Java
            // rejects the reverse order as unreachable.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an exception. errorStatus is NOT_FOUND for a missing file and
        // ERROR_LOADING otherwise.
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        String statusName;

        if (sharedPrefs != null && sharedPrefs.contains(PREFERENCE_KEY_STATUS)) {
            statusName = sharedPrefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expansion both isLoading and isSaving
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Any other loader that is running or pending is
        // stopped by setting its state field directly.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so even a rejected request briefly
            // shows as loading.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long expiry_age = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, EXPIRY_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, expiry_age);
            // Cancellation is checked after loadPlaylist returns and wins over its result: a
            // playlist that did load is dropped and CANCELLED_LOADING is reported.
            if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getCurrentPlaylist gets the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It is
                // still LOADING if the loader reported hasFailed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is read once into a local, so later reads in this branch do not change if
            // another assignment happens.
            final Playlist existingPlaylist = currentPlaylist;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String playlistId = existingPlaylist.id;
            // A missing extra gives 0, which is not a valid resource id. Callers must supply all
            // four ids, or getStringArray throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not: with the flag set,
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                return;
            } else if (existingPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander takes its id and title from the existing playlist, and the
                    // lines below copy the rest of its metadata before the four arrays are
                    // expanded and built.
                    expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                            existingPlaylist.title);
                    if (expander != null) {
                        final String[] tracks = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);
                        expander.description = existingPlaylist.description;
                        expander.artwork = existingPlaylist.artwork;
                        expander.creator = existingPlaylist.creator;
                        expander.category = existingPlaylist.category;
                        expander.ownerClassName = existingPlaylist.ownerClassName;
                        expandedPlaylist = expander.expand(tracks, titles,
                                descriptions, types)
                                .build();
                    }
                }
            }
            // A cancel that arrives during expansion takes priority, so any built playlist is
            // dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, while
                // currentPlaylist becomes the expanded one.
                AudioService.onPlaylistExpanded(existingPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers and a later SAVE see the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Validates its inputs, then writes through a PlaylistLoader that wraps the playlist. On
     * success it reports SAVED with a broadcast; on an IOException it reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to storage with the status already SAVING, so onDestroy leaves this write
        // running.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies of the status. commit writes synchronously, so the stored value is
     * current before the next step runs or another thread calls readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. The filename and playlist id are added only when they are
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549535.PlaylistManager.action.CANCEL";

    /**
     * Runs on the main thread when the intent arrives, before it is queued. That is the only point
     * where a cancel can reach a load or expansion that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService and queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
