/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a field
 * and in a private preferences file, so the static query methods can report progress to other
 * components without a service instance. A successful load or expand replaces the static current
 * playlist, which EXPAND and SAVE then read, so one of those must have happened before either has
 * anything to work on. Results go out as local broadcasts carrying a filename, playlist id or
 * status name. A CANCEL intent acts when it arrives by flagging the running loader or expander.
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
 * OS component to load, expand, and save playlists.
 */
public class Audio549539_PlaylistManager extends IntentService {

    /**
     * Set by setCurrentPlaylist and after each successful load or expand; being static, it
     * outlives any one service instance, which is how EXPAND and SAVE find a playlist an earlier
     * request produced.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A fresh loader is created for each load and each save, and a fresh expander for each expand;
     * volatile so a cancel arriving on the main thread reaches the object the worker is currently
     * using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a CANCEL intent it stays set for the life of this service instance, so later
     * LOAD and EXPAND requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio549539_PlaylistManager() {
        super("Audio549539_PlaylistManager");
    }

    /**
     * The trailing dot is stripped to form the preferences file name,
     * "com.selratia.falah_masridi.Audio549539.PlaylistManager".
     */
    public static String getActionPrefix() {
        return "com.selratia.falah_masridi.Audio549539.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which turns off the staleness
     * check in loadPlaylistFile; a LOAD intent without that extra gets the one-day default
     * instead.
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(
            "com.selratia.falah_masridi.Audio549539.PlaylistManager.action.LOAD", null, ctx,
            Audio549539_PlaylistManager.class);
        i.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Opens and parses the file, returning the playlist or null. Null comes back when the open was
     * cancelled or failed (status left as LOADING), when the playlist is too old (STALE), when the
     * file is missing (NOT_FOUND) or on another I/O error (ERROR_LOADING); the caller passes that
     * status on in its broadcast.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent reading the file does not count toward the
                // playlist's age.
                long loadStartMilli = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }

                // Age is measured against the loader's timestamp. For example, a start of
                // 90,000,000 ms and a timestamp of 3,000,000 give an age of 87,000,000, just over
                // the one-day default of 86,400,000, so the playlist counts as stale.
                long playlistAge = loadStartMilli -
                    playlistLoader.timestamp;

                // A maxAge of 0 or less skips the check; otherwise a negative age, meaning a
                // timestamp later than the load start, is also treated as stale.
                if (maxAge > 0L && (playlistAge < 0 ||
                    playlistAge > maxAge)) {

                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Reached only after a successful, uncancelled open that passed the age check;
                // FRESH is recorded before the audio service gets the playlist, and onHandleIntent
                // sets the shared current playlist afterwards.
                playlist = playlistLoader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Hand the newly-loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND without a stack trace; any other IOException is
                // logged and becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context, even when the service
     * is not running; UNKNOWN is returned when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name is the action prefix minus its trailing dot and must match the one in
        // setStatus, or readers and the writer would use different files.
        SharedPreferences prefs = ctx.getSharedPreferences(
            getActionPrefix().substring(
                0, getActionPrefix().length() - 1),
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String storedStatus = prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(storedStatus);
        }

        return result;
    }

    /**
     * Each of these helpers is a snapshot of the stored status; EXPANDING satisfies both
     * isLoadingOrExpanding and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status ==
            PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status ==
            PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Updates the field, then persists the constant's name synchronously with commit, so a static
     * reader sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
            getActionPrefix().substring(
                0, getActionPrefix().length() - 1),
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is cancelled by setting its state directly, except while SAVING,
     * when the same field holds the loader doing the save; the expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {
        // Stop any unfinished load, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Receivers learn the kind of failure from the current status name rather than from the
     * action; the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request; the worker notices through the
     * cancelled flag and the loader or expander state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            "com.selratia.falah_masridi.Audio549539.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        
            cancelled = true;

            // Stop the loader immediately.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop the expander immediately.
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // CANCEL intents still reach the queue, where onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. LOAD needs a FILENAME extra; EXPAND takes
     * its source from the static current playlist plus four string-array resource ids; SAVE writes
     * the current playlist under FILENAME.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                // An empty or absent filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAge);

                // Cancellation wins over the result: even a playlist that loaded is dropped here
                // and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null &&
                    playlistLoader.isCancelled()) ||
                    (playlistExpander != null &&
                    playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared current playlist changes only on this path, so a failed load
                        // leaves the previous one in place.
                        currentPlaylist = playlist;

                        bcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                            filename);
                        bcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                        broadcastManager.sendBroadcast(bcast);
                    }
                }
                else {
                    // Receivers read the reason from the STATUS extra, such as STALE, NOT_FOUND or
                    // ERROR_LOADING; an open the loader marks as failed arrives here with status
                    // still LOADING.
                    Intent bcast = new Intent();
                    bcast.setAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
                    bcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist playlistToExpand = getCurrentPlaylist();

                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
                // without one the ERROR broadcast carries neither filename nor id.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                // Kept aside so later error broadcasts carry the source id even when expansion
                // produces nothing.
                String playlistId = playlistToExpand.id;

                int filesResId = intent.getIntExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAsFilename = intent.getStringExtra(
                    "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpanding = false;
                // A missing FILENAME extra is null, which does not equal "", so the save flag is
                // still read; savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(saveAsFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source's id and title and copies its other
                        // metadata, then expands the four parallel resource arrays into a new
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypeResIdArray = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                            playlistExpander.creator = playlistToExpand.creator;
                            playlistExpander.artwork = playlistToExpand.artwork;

                            playlist = playlistExpander.expand(fileArray, titleArray,
                                descriptionArray, trackTypeResIdArray).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel that arrived during expansion discards
                // the result even if one was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist that was expanded to the audio service.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the source as the shared current playlist
                        // before any save, so a later SAVE intent writes the expanded version.
                        currentPlaylist = playlist;

                        bcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                        broadcastManager.sendBroadcast(bcast);
                    }

                    // Saving runs in this same worker call, after the EXPANDED broadcast, and
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveAsFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            }
            else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever the static current playlist holds at that moment; a null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                    getCurrentPlaylist(),
                    intent.getStringExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation was handled in onStartCommand().
            }
        }
    }

    /**
     * Writes the playlist through a new loader wrapping it. Success records SAVED and broadcasts
     * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Storing it in the shared field lets a CANCEL reach it, while onDestroy leaves it
            // alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
