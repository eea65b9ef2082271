/*
 * A background IntentService that loads, expands and saves one shared playlist. It handles
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents one at a time on its worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus, which
 * setStatus keeps both in a field and in private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can query it from any context. A loaded or expanded playlist becomes the
 * static currentPlaylist, which a later expand or save reads. Cancellation arrives through
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each long
 * step.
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

public class Audio549637_PlaylistManager extends IntentService {
    /**
     * Broadcast actions share this prefix with the command actions, so receivers can match them
     * through getActionPrefix(); extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX                = "com.selratia.falah_masridi.Audio549637.PlaylistManager.";
    private static final String EXTRA_PREFIX                 = "com.selratia.falah_masridi.PlaylistManager.";
    private static final String ACTION_EXPAND                = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD                  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE                  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                = ACTION_PREFIX + "action.CANCEL";
    private static final String BCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_LOAD_ERROR    = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME_KEY           = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RESOURCE_ID      = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID_KEY        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_FILE_KEY         = "com.selratia.falah_masridi.Audio549637.PlaylistManager";
    private static final String PREF_STATUS_KEY              = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening; it is the default
     * maximum age when a load intent carries no age extra.
     */
    private static final long   DAY_IN_MILLIS                = 1000 * 60 * 60 * 24;

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The expander, storage and cancelled fields are written by the worker and touched from
     * onStartCommand and onDestroy, so they are volatile to make cross-thread changes visible.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile           Playlist.PlaylistLoader   storage;
    private volatile           boolean          cancelled;

    public Audio549637_PlaylistManager() {
        super("Audio549637_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Builds an ACTION_LOAD intent for the given file; a max age of 0 loads the playlist
    // whatever its age.
    static Intent createLoadIntent(Context ctx, String fileNameOfPlaylistToLoad) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio549637_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME_KEY, fileNameOfPlaylistToLoad);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Updates the in-memory status first, so broadcasts built afterwards carry it even if the
     * preferences cannot be written. commit() writes synchronously, so a readStatus call made
     * right after returning sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences pref = null;
        SharedPreferences.Editor editor = null;

        pref = getSharedPreferences(PREFERENCES_FILE_KEY, MODE_PRIVATE);
        if (pref == null) return;
        editor = pref.edit();
        if (editor == null) return;
        editor.putString(PREF_STATUS_KEY, status.name());
        editor.commit();

    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before this service has
     * handled any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;

        pref = cw.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_STATUS_KEY)) {
            statusValue = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return statusValue;

    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus statusValue = readStatus(cw);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus statusValue = readStatus(cw);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for cancellation, loader failure, a stale file, a missing file or an I/O error;
     * only the recorded status tells these apart.
     */
    private Playlist loadPlaylist(String fileNameOfPlaylistToLoad, long maxAgeMillisecs) {

        Playlist playlist = null;
        long now = 0L;
        long savedAge = 0L;

        storage = new Playlist.PlaylistLoader();
        if (storage == null) return playlist;

        try {

            // The time is taken before opening, so the time spent reading the file is not counted
            // in the saved playlist's age.
            now = System.currentTimeMillis();

            storage.open(this, fileNameOfPlaylistToLoad);

            if (storage.isCancelled() || storage.hasFailed()) return null;

            // storage.timestamp is when the playlist was saved, so the difference is its age in
            // milliseconds.
            savedAge = now - storage.timestamp; // ageMillisecs

            // A max age of 0 or less accepts any age. With the one-day default, a file saved two
            // hours ago (7,200,000 ms) loads as FRESH. One saved two days ago (172,800,000 ms), or
            // carrying a future timestamp (negative age), becomes STALE and yields null.
            if (!(maxAgeMillisecs > 0L) || (savedAge >= 0L && savedAge <= maxAgeMillisecs)) {
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException e) {

            // This error is simply signalled by setting a status
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;

    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the file name; only a successful write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileNameToWhichToSave) {
        Intent playlistSavedIntent;

        if (playlist != null && fileNameToWhichToSave != null && !"".equals(fileNameToWhichToSave)) {

            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) return; // *** EXIT ***

            try {
                storage.save(this, fileNameToWhichToSave);
                setStatus(PlaylistStatus.SAVED);
                playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME_KEY, fileNameToWhichToSave);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return; // *** EXIT ***
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameToWhichToSave, null);

    }

    /**
     * Sends the current status name, so one broadcast action can report load, save and expansion
     * failures of every kind; the file name and playlist id extras are added only when given.
     */
    private void broadcastError(String fileNameOfPlaylistNotLoaded, String idOfPlaylistNotExpanded) {

        Intent playlistLoadErrorIntent = new Intent();
        playlistLoadErrorIntent.setAction(BCAST_PLAYLIST_LOAD_ERROR);
        playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadErrorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileNameOfPlaylistNotLoaded != null) playlistLoadErrorIntent.putExtra(EXTRA_FILENAME_KEY, fileNameOfPlaylistNotLoaded);
        if (idOfPlaylistNotExpanded != null) playlistLoadErrorIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, idOfPlaylistNotExpanded);

        broadcastManager.sendBroadcast(playlistLoadErrorIntent);

    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Needed before any intent is handled, since every handler path broadcasts through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // the storage operation is left alone while a save is under way
        if (status != PlaylistStatus.SAVING) {

            // cancel any storage operation which may be ongoing
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                // Loading is cancelled by setting the loader's state directly; loadPlaylist then
                // sees isCancelled() after open returns.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        // cancel any playlist expansion which may be ongoing
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        // Cancellation is handled here on the main thread because intents queued for
        // onHandleIntent run only after the current one finishes, which would be too late to stop
        // it.
        if (ACTION_CANCEL.equals(action)) {

            // Flag the cancellation, stop any running storage operation or expansion
            // and stop the service.
            cancelled = true;

            if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();

        }

        // The CANCEL intent is still queued by the superclass, but it reaches onHandleIntent's
        // empty branch and has no further effect.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return; // If intent is null there's really nothing to do !!
        Intent playlistLoadedIntent;
        Intent playlistExpandedIntent;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String originalFileNameOfPlaylistToLoad = intent.getStringExtra(EXTRA_FILENAME_KEY);
            // Intents from createLoadIntent always carry 0, which accepts any age; the one-day
            // default applies only when the extra is absent.
            long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLIS); // see createLoadIntent()
            Playlist loadedPlaylist = null;

            if (originalFileNameOfPlaylistToLoad == null || "".equals(originalFileNameOfPlaylistToLoad)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(originalFileNameOfPlaylistToLoad, null);

            } else {

                loadedPlaylist = loadPlaylist(originalFileNameOfPlaylistToLoad, maxAgeMillisecs);

                // A cancel can be recorded in three places: the service flag, the loader state or
                // the expander; any one of them turns the load result into CANCELLED_LOADING, even
                // if a playlist was read.
                final boolean cancellationRequested =
                    cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled());

                if (cancellationRequested) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(originalFileNameOfPlaylistToLoad, null);

                } else {

                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            // broadcast this event only if the !cancelled condition above is true !!
                            playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so a receiver that calls
                            // getCurrentPlaylist() on PLAYLIST_LOADED gets this playlist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME_KEY, originalFileNameOfPlaylistToLoad);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, loadedPlaylist.id); // note: currentPlaylist.id is the same !
                            broadcastManager.sendBroadcast(playlistLoadedIntent);

                        }

                    } else {

                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, since loadPlaylist returns null for each of them.
                        playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME_KEY, originalFileNameOfPlaylistToLoad);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);

                    }

                }

            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // The static playlist is read once into a local, so the rest of the expansion works on
            // one instance even if setCurrentPlaylist is called meanwhile.
            Playlist currentPlaylist = getCurrentPlaylist();

            // nothing to expand without a current playlist
            if (currentPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else {

                // Kept so that error broadcasts name the playlist that failed to expand.
                String playlistIdOfPlaylistNotExpanded = currentPlaylist.id;

                Resources resources = null;
                int playlistEntriesArrayId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int playlistTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int playlistDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String newFileNameForPlaylistToExpand = intent.getStringExtra(EXTRA_FILENAME_KEY);
                boolean saveExpandedPlaylist = false;

                // Only an empty string turns saving off; a null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING for the missing name.
                if (!"".equals(newFileNameForPlaylistToExpand)) {
                    saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Only the service-wide flag is checked before expanding; an expander cancelled
                // during the run is caught by the isCancelled() check after it.
                final boolean cancellationRequested = cancelled;

                if (cancellationRequested) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return; // *** EXIT ***

                } else {

                    if (currentPlaylist != null && (resources = getResources()) != null) {
                        // The expander starts from the current playlist's id and title; the
                        // metadata copied below carries the rest over into the built playlist.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] playlistEntries = resources.getStringArray(playlistEntriesArrayId);
                            String[] playlistTitles = resources.getStringArray(playlistTitlesArrayId);
                            String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsArrayId);
                            String[] playlistTrackTypeValues = null;
                            playlistTrackTypeValues = resources.getStringArray(playlistTrackTypesArrayId);
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.creator = currentPlaylist.creator;
                            expander.category = currentPlaylist.category;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            // The four resource arrays are passed in the order entries, titles,
                            // descriptions, track types, matching the extras read above.
                            expandedPlaylist = expander.expand(playlistEntries, playlistTitles, playlistDescriptions, playlistTrackTypeValues).build();
                        }
                    }

                }

                // an expander reporting cancellation means the expansion was cut short
                if ((expander != null) && (expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdOfPlaylistNotExpanded);

                } else {

                    if (expandedPlaylist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdOfPlaylistNotExpanded);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist read at the start of this branch,
                        // before the static field is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {

                            // broadcast this event only if the !cancelled condition above is true,
                            // as for PLAYLIST_LOADED above
                            playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Class-qualified because the local currentPlaylist shadows the static
                            // field; assigning before the broadcast lets receivers read the
                            // expanded playlist.
                            Audio549637_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);

                        }

                        // Saving runs after the expansion is broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, newFileNameForPlaylistToExpand);
                        }

                    }

                }

            }


        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever the static playlist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist currentPlaylist = getCurrentPlaylist();
            String fileNameOfPlaylistToSave = intent.getStringExtra(EXTRA_FILENAME_KEY);
            savePlaylist(currentPlaylist, fileNameOfPlaylistToSave);

        } else if (ACTION_CANCEL.equals(action)) {

            // handled in onStartCommand()

        }

    }

}
