/*
 * A background intent service loads, expands and saves one shared playlist on its worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file with a Playlist.PlaylistLoader. Expand rebuilds the loaded playlist from four
 * string-array resources with a Playlist.PlaylistExpander. Save writes the loaded playlist back to
 * a file. The result lives in the static loadedPlaylist, so it outlives one service instance and
 * is what expand and save work on. Every state change goes through setStatus, which also stores
 * the status in private shared preferences for the static status helpers, while cancel requests
 * are acted on in onStartCommand.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio549546_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string getActionPrefix returns, which is how
     * broadcastError builds its ERROR action without a constant; the extra keys below use a
     * shorter prefix without the Audio549546 segment.
     */
    public static final String ACTION_CANCEL
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME
            = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
            = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS
            = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID
            = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day, 86,400,000 milliseconds, used as the staleness limit when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS
            = (long)TimeUnit.DAYS.toMillis(1L);
    private static final String PREFS_NAME
            = "com.selratia.falah_masridi.Audio549546.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so it survives the service being destroyed between intents; it is set after a
     * successful load or expand and read by expand, save and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the static helpers read the copy in shared preferences, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.selratia.falah_masridi.Audio549546.PlaylistManager.";
    }

    /**
     * The max age of 0 switches off the staleness check in loadPlaylist, so a file loaded through
     * this intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio549546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * When nothing is stored yet the answer is UNKNOWN; a stored value must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise, and setStatus only
     * writes such names.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs != null && prefs.contains(STATUS_KEY)
                ? PlaylistStatus.valueOf(prefs.getString(
                STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller asking either
     * question treats an expand in progress as busy.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast path can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread; nothing resets it,
     * so once set, later load or expand intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the running expansion from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Holds the loader for the current load or save, so the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    public Audio549546_PlaylistManager() {
        super("Audio549546_PlaylistManager");
    }

    /**
     * The current status name travels with every error, so one ERROR receiver can tell which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null whenever no usable playlist results: cancelled, failed, stale, missing or
     * unreadable. For example, with maxAgeMillis of 86,400,000 and a file stamped two days ago,
     * fileAge is 172,800,000, the file is STALE, and the result is null.
     */
    private Playlist loadPlaylist(final String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // Capturing the time before open keeps the time spent reading from counting toward
                // the file's age.
                final long now = System.currentTimeMillis();

                // Load the playlist.
                loadTask.open(this, filename);

                // Leaves the status at LOADING; onHandleIntent then reports either a cancellation
                // or a not-loaded broadcast carrying that status.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    return playlist;
                }

                final long fileAge = now - loadTask.timestamp;

                // A zero or negative limit skips the check, and a timestamp in the future gives a
                // negative age that is also treated as stale.
                if (maxAgeMillis > 0
                        && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loadTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent publishes it
                    // to loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING;
     * success returns early after the saved broadcast, and an IOException falls through to the
     * same error path, with the filename in the error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a write in
            // progress is not cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask == null) {
                return;
            }

            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();

                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(savedIntent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the name is written with commit, which is synchronous, so
     * the static helpers see the new status as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving; a pending or running load is stopped by setting its state to
        // CANCELLED directly.
        if (status != PlaylistStatus.SAVING
                && loadTask != null
                && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null
                && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillis);

                    // Cancellation wins over a result: a cancel that arrives while loadPlaylist
                    // runs discards the playlist it returned, and an expand task left cancelled by
                    // an earlier request also counts here.
                    if (cancelled
                            || ((loadTask != null
                                    && loadTask.isCancelled())
                                || (expandTask != null
                                    && expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getLoadedPlaylist already see the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed or was cancelled without throwing.
                        final Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String playlistId;
                // Expansion needs a playlist from an earlier successful load or expand; without
                // one it fails at once with neither filename nor id in the error.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;

                    // All four resource ids must be supplied: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false
                                    : intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            expandTask = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source playlist, so only the tracks
                                // come from the resource arrays.
                                expandTask.creator = playlist.creator;
                                expandTask.artwork = playlist.artwork;
                                expandTask.description = playlist.description;
                                expandTask.category = playlist.category;
                                expandTask.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expandTask.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // As with loading, a cancel during expansion outranks any result expand
                    // produced.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist so later SAVE intents write the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs only after the expanded broadcast, so receivers always get
                        // that broadcast before the saved or error one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it writes whatever loadedPlaylist holds,
                // and a null there ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches tasks while the
     * worker is still busy with an earlier intent. The CANCEL intent is still passed to super and
     * queued, where onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels
     * whatever is still pending.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
