/*
 * Runs playlist work for the app as an IntentService, one queued intent at a time on a worker
 * thread. A LOAD intent reads a playlist file, an EXPAND intent grows the current playlist from
 * four string-array resources and can then save it, and a SAVE intent writes the current playlist.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers such as isLoadingOrExpanding can query progress from outside the service. Results go out
 * as local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * marks the active loader or expander cancelled so the worker can notice mid-operation.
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

/**
 * The finished playlist lives in a static field, so it is shared with callers and outlives any one
 * service instance.
 */
public class Audio549634_PlaylistManager extends IntentService {

    /**
     * Public extra key carrying a playlist id in the loaded and error broadcasts, so receivers
     * outside this class can read it.
     */
    public static final String PLAYLIST_ID_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String LOAD_ACTION = "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.LOAD";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Fallback age limit of 24 hours in milliseconds, used only when a LOAD intent lacks the
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String EXPAND_ACTION = "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.EXPAND";
    private static final String FILES_RES_ID_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_ACTION = "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.SAVE";

    private static final String CANCEL_ACTION = "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.CANCEL";

    private static final String FILENAME_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status constant's name(), which getStatus reads back
     * with Enum.valueOf.
     */
    private static final String STATUS_SHARED_PREF_KEY = "STATUS";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.selratia.falah_masridi.Audio549634.PlaylistManager";

    private static final String ACTION_PREFIX = "com.selratia.falah_masridi.Audio549634.PlaylistManager.";
    /**
     * Broadcast actions share ACTION_PREFIX, which getActionPrefix exposes so receivers can match
     * any of them.
     */
    protected static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Hold the loader or expander of the running operation so onStartCommand and onDestroy can
     * flag it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio549634_PlaylistManager() {
        super("Audio549634_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which loadPlaylist treats as no age limit, so the
     * 24-hour default never applies to intents made here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio549634_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the age check passes; otherwise it returns null, with status set to STALE, NOT_FOUND,
     * ERROR_LOADING, or left unchanged after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus loadStatus;
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so slow file reading doesn't inflate the computed
                // age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if ((!playlistStore.isCancelled()) &&
                    (!playlistStore.hasFailed())) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, within
                    // the 86,400,000 limit, so the playlist is FRESH; a timestamp in the future
                    // gives a negative age and is STALE unless the limit is 0 or below.
                    long fileAgeMillisecs = nowMillisecs - playlistStore.timestamp;
                    if ((maxAgeMillisecs <= 0L) ||
                        ((fileAgeMillisecs >= 0L) &&
                         (fileAgeMillisecs <= maxAgeMillisecs))) {

                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a live field, so it works from any context even when
     * no service instance exists; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                                                                           MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_SHARED_PREF_KEY)) {
                // Enum.valueOf throws IllegalArgumentException for a string that names no
                // constant; setStatus only ever stores name() values, so they round-trip.
                status = Enum.valueOf(PlaylistStatus.class,
                                      sharedPreferences.getString(STATUS_SHARED_PREF_KEY,
                                                                  PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty inputs skip writing and go straight to ERROR_SAVING with an error broadcast;
     * success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved;

        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME_EXTRA, filename);
            broadcaster.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value, unlike apply().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                                                                   MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell a cancel apart from a loading,
     * expanding or saving error; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service Context, so it is set in onCreate; every broadcast path relies on it
        // being set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not flagged cancelled;
        // an active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) &&
                ((playlistStore.isPending()) ||
                 (playlistStore.isRunning()))) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
            ((playlistExpander.isPending()) ||
             (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD checks for cancellation after loadPlaylist returns, then reports one of three
        // outcomes: cancelled (error broadcast), loaded (PLAYLIST_LOADED with id), or not loaded
        // (PLAYLIST_NOT_LOADED with the status set inside loadPlaylist).
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs =
                    intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                        DEFAULT_MAX_AGE_MILLISECS);
                // An empty or absent filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if ((filename != null) &&
                    (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAgeMillisecs);
                    // Cancellation can come from the flag set in onStartCommand or from the loader
                    // or expander being flagged directly, so all three are checked.
                    if ((cancelled) ||
                        ((playlistStore != null) &&
                         (playlistStore.isCancelled())) ||
                        ((playlistExpander != null) &&
                         (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND, letting receivers decide whether to retry.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // EXPAND works on a snapshot of currentPlaylist taken once, so a concurrent
                // setCurrentPlaylist does not change which playlist is expanded. With no current
                // playlist it falls through to ERROR_EXPANDING with a null id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String playlistId = null;
                final Playlist pl = currentPlaylist;
                if (pl != null) {
                    playlistId = pl.id;
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (pl != null) {
                            if (resources != null) {
                                playlistExpander =
                                    new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (playlistExpander != null) {
                                    // The four arrays come from resource ids passed as int extras
                                    // and are handed to expand together.
                                    final String[] filenames =
                                        resources.getStringArray(intent.getIntExtra(FILES_RES_ID_EXTRA, 0));
                                    final String[] titles =
                                        resources.getStringArray(intent.getIntExtra(TITLES_RES_ID_EXTRA, 0));
                                    final String[] descriptions =
                                        resources.getStringArray(intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0));
                                    final String[] trackTypeNames =
                                        resources.getStringArray(intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0));
                                    // The new expander copies the source playlist's metadata so
                                    // the built playlist keeps its description, artwork, creator,
                                    // category and owner.
                                    playlistExpander.description = pl.description;
                                    playlistExpander.artwork = pl.artwork;
                                    playlistExpander.creator = pl.creator;
                                    playlistExpander.category = pl.category;
                                    playlistExpander.ownerClassName = pl.ownerClassName;
                                    expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                }

                // Catches a cancel that arrived during expand; the status check avoids a second
                // error broadcast when cancellation was already reported before expanding began.
                if ((status != PlaylistStatus.CANCELLED_EXPANDING) &&
                    (pl != null) &&
                    (playlistExpander != null) &&
                    (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    String filename = null;
                    boolean saveIt = false;
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the snapshot pl, before currentPlaylist is
                    // replaced by the expanded result.
                    AudioService.onPlaylistExpanded(pl);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    String maybeFilename =
                        intent.getStringExtra(FILENAME_EXTRA);
                    // Saving requires the save flag; a null filename passes the empty-string test
                    // and then makes savePlaylist report ERROR_SAVING.
                    if ((!"".equals(maybeFilename)) &&
                        (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                                false))) {
                        filename = maybeFilename;
                        saveIt = true;
                    }
                    if (saveIt) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVE always saves whatever currentPlaylist holds at this moment, which may be a
                // loaded or an expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach an
        // operation that onHandleIntent is still working on.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
