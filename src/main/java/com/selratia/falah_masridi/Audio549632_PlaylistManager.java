/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each request is started by an intent whose action begins with the class's action prefix. Each
 * request records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can query it
 * from other components without a service instance. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist becomes the process-wide
 * current playlist that later EXPAND and SAVE requests work on, while a CANCEL intent is caught on
 * the main thread so it can flag the running loader or expander.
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

public class Audio549632_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        // Every action, broadcast and the preferences file name are built from this string; the
        // preferences name is this string without its trailing dot.
        return "com.selratia.falah_masridi.Audio549632.PlaylistManager.";
    }

    public Audio549632_PlaylistManager()
    {
        super("Audio549632_PlaylistManager");
    }

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; holds the expander of the latest EXPAND so it can be
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the latest LOAD or save, replaced on each one; onStartCommand and
     * onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
     * this instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; onDestroy and the status extras of
     * broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio549632_PlaylistManager.class);

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this helper accepts a file of any age; an intent without this extra gets one day
        // instead.
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // To quick cancel...
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // CANCEL is acted on here, on the main thread, because onHandleIntent would only see
            // it after the running request finished; marking the loader CANCELLED and cancelling
            // the expander lets the worker's post-run checks report CANCELLED_LOADING or
            // CANCELLED_EXPANDING.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A loader used for saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Set the current time now (before we start loading...)
                long currentTime = System.currentTimeMillis();

                // After open returns, a cancelled or failed loader makes this method return null
                // without touching status, so the LOADING status set by the caller stands.
                loader.open(this, filename);

                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        // Example: with maxAgeMillis 86400000 (one day) and a timestamp three
                        // hours before currentTime, elapsedTime is 10800000 and the playlist is
                        // accepted; a timestamp later than currentTime gives a negative
                        // elapsedTime, which is treated as STALE.
                        long elapsedTime = currentTime - loader.timestamp;

                        // A maxAgeMillis of zero or less skips the age test entirely.
                        if (maxAgeMillis <= 0L || (elapsedTime >= 0L && elapsedTime <= maxAgeMillis))
                        {
                            // Constructed a playlist and loaded it with data...
                            Playlist playlist = loader.createPlaylist(this);

                            // Set the status
                            setStatus(PlaylistStatus.FRESH);

                            // Hand the loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(playlist);

                            // AudioService has already received the playlist at this point, before
                            // onHandleIntent checks for cancellation.
                            return playlist;

                        } else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to record NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the status that setStatus persisted, so any context in the process can query it; gives
     * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper parentContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = parentContext.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusString = prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an ERROR
        // broadcast, and no loader is created.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy, which checks status,
        // does not mark this save loader cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Create the loader object and try to save the playlist with the given filename
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only when save returned without an IOException.
            Intent intent = new Intent();

            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intent);

        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus s)
    {
        status = s;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the current field, so callers set the failure status before
        // calling this method.
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper parentContext)
    {
        PlaylistStatus status = readStatus(parentContext);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parentContext)
    {
        PlaylistStatus status = readStatus(parentContext);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parentContext)
    {
        PlaylistStatus status = readStatus(parentContext);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");

                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename))
                {
                    // Try to load the playlist from the file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked even when a playlist came back, so a cancel that arrived during
                    // loading takes priority over a successful load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        // Update current playlist...
                        setCurrentPlaylist(playlist);

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast
                                    .putExtra(
                                            "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;

                    } else
                    {
                        // The status extra tells why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                        // reported failure without an exception.
                        Intent broadcast = new Intent();

                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS",
                                status.name());

                        broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcastManager.sendBroadcast(broadcast);

                        return;
                    }

                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // Indicate that we are expanding
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null)
                {
                    // Each resource id defaults to 0 when the intent lacks the extra.
                    int filesResourceId = intent.getIntExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResourceId = intent.getIntExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResourceId = intent.getIntExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResourceId = intent.getIntExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");

                    // Only an empty filename turns saving off here; a null filename leaves the
                    // choice to the extra, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
                            "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // expandedPlaylist points to the new playlist built by the expander
                    Playlist expandedPlaylist;

                    // A cancel received before this request started stops it before any expander
                    // is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else
                    {
                        expandedPlaylist = initAndRunExpander(playlist, filesResourceId,
                                titlesResourceId, descriptionsResourceId, trackTypesResourceId);
                    }

                    // A CANCEL that arrives while expand runs reaches the expander directly, so
                    // its state is checked after the run.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, because
                        // the current playlist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        // Update current playlist...
                        setCurrentPlaylist(expandedPlaylist);

                        // Expander returned playlist...
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast
                                    .putExtra(
                                            "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the playlist, if requested
                        if (shouldSave)
                        {
                            // Runs after the PLAYLIST_EXPANDED broadcast, so listeners see it
                            // before PLAYLIST_SAVED or ERROR, and the save result replaces the
                            // EXPANDED status.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                } else
                {
                    // There is no current playlist to expand, so the ERROR broadcast carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Handled in onStartCommand...
            }
        }
    }

    /**
     * Builds a new playlist from four string-array resources plus the source playlist's id, title
     * and other metadata, and returns null when resources are unavailable. The expander is stored
     * in its field before expand runs, so a CANCEL or onDestroy on the main thread can cancel it
     * mid-run.
     */
    private Playlist initAndRunExpander(Playlist playlist, int filesResourceId, int titlesResourceId,
            int descriptionsResourceId, int trackTypesResourceId)
    {
        Resources resources = getResources();

        if (resources == null)
        {
            return null;
        }

        Playlist expandedPlaylist = null;

        // Use the expander to expand the playlist from values in resources
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

        if (expander != null)
        {
            // Id 0, the default when an extra is missing, is not a valid resource id, so
            // getStringArray throws Resources.NotFoundException for it.
            String[] files = resources.getStringArray(filesResourceId);
            String[] titles = resources.getStringArray(titlesResourceId);
            String[] descriptions = resources.getStringArray(descriptionsResourceId);
            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

            expander.description = playlist.description;
            expander.creator = playlist.creator;
            expander.category = playlist.category;
            expander.ownerClassName = playlist.ownerClassName;
            // The metadata is copied onto the expander before expand runs, so the built playlist
            // carries it over.
            expander.artwork = playlist.artwork;

            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        }

        return expandedPlaylist;
    }
}
