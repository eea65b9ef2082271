/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file with an
 * age check, expands the current playlist from string-array resources, and saves a playlist back
 * to a file. Each request arrives as an intent whose action picks a branch in onHandleIntent. Each
 * outcome is reported as a LocalBroadcastManager broadcast carrying the status name, filename or
 * playlist id. The playlist being worked on sits in a static field shared by all instances, so a
 * load or setCurrentPlaylist must fill it before expand or save can act. Status is kept in a field
 * and in private shared preferences, which the static getters read; a cancel intent is caught in
 * onStartCommand and flags the loader, the expander and the cancelled field.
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

public class Audio549541_PlaylistManager extends IntentService {

  /**
   * Leading part of every action and broadcast name below; the extra keys start differently, so
   * this prefix cannot be used to build them.
   */
  private static final String Audio549541_PACKAGE_PREFIX =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.";

  /**
   * Preferences file and key where setStatus writes the status name and getStatus reads it back,
   * so status survives after this service instance is gone.
   */
  private static final String Audio549541_PREFS_NAME =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager";

  private static final String Audio549541_PREF_STATUS = "STATUS";

  /**
   * onHandleIntent dispatches on these; CANCEL is acted on in onStartCommand instead, so it takes
   * effect while another request is still running on the worker thread.
   */
  private static final String Audio549541_ACTION_LOAD =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.action.LOAD";

  private static final String Audio549541_ACTION_EXPAND =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.action.EXPAND";

  private static final String Audio549541_ACTION_SAVE =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.action.SAVE";

  private static final String Audio549541_ACTION_CANCEL =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.action.CANCEL";

  /**
   * Result actions, each sent with CATEGORY_DEFAULT through the local broadcast manager; ERROR
   * always carries the status name, plus filename or playlist id when known.
   */
  private static final String Audio549541_BROADCAST_PLAYLIST_LOADED =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String Audio549541_BROADCAST_PLAYLIST_EXPANDED =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String Audio549541_BROADCAST_PLAYLIST_SAVED =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String Audio549541_BROADCAST_ERROR =
      "com.selratia.falah_masridi.Audio549541.PlaylistManager.broadcast.ERROR";

  private static final String Audio549541_EXTRA_FILENAME =
      "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";

  private static final String Audio549541_EXTRA_MAX_AGE_MILLISECS =
      "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String Audio549541_EXTRA_STATUS =
      "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";

  private static final String Audio549541_EXTRA_PLAYLIST_ID = 
      "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";

  private static final String Audio549541_EXTRA_FILES_RES_ID =
      "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";

  private static final String Audio549541_EXTRA_TITLES_RES_ID =
      "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";

  private static final String Audio549541_EXTRA_DESCRIPTIONS_RES_ID =
      "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String Audio549541_EXTRA_TRACK_TYPES_RES_ID =
      "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String Audio549541_EXTRA_SAVE_AFTER_EXPANDING =
      "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Used only when a load intent has no max-age extra; newLoadIntent always sends 0, which turns
   * the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Written on the worker thread in onHandleIntent and read or changed on the main thread by
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
   * instance and later load or expand requests report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance: set after a load or expansion, read by expand
   * and save.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcastManager;
      
  /**
   * The name is passed to IntentService for its worker thread. UNKNOWN is set only in memory; the
   * preference keeps its last stored value until the first setStatus.
   */
  public Audio549541_PlaylistManager() {
    super("Audio549541_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }


  /**
   * Returns an intent that loads the given playlist file without checking its age.
   */
  static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent(Audio549541_ACTION_LOAD, null, context,
              Audio549541_PlaylistManager.class);
      intent.putExtra(Audio549541_EXTRA_FILENAME, filename);
      // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
      intent.putExtra(Audio549541_EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  }

  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast send depends on this; IntentService calls onCreate before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  
  @Override
  public void onDestroy() {
    //
    // If any tasks are pending, try cancelling them so unnecessary resources 
    // aren't used.
    //
    if ((status != PlaylistStatus.SAVING) && 
            (loader != null) && 
            (loader.isPending() || loader.isRunning())) {
        // While saving, the loader field holds the save task, so the status check above leaves a
        // save running and only stops a pending or running load.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && 
            (expander.isPending() || expander.isRunning())) {
        // The expander is cancelled whatever the status.
        expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
        final String action = intent.getAction();
        if (Audio549541_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    Audio549541_EXTRA_FILENAME);
            // A missing extra means the default max age applies; an explicit 0 or negative value
            // disables the age check.
            final long maxAgeMillisecs = intent.getLongExtra(
                    Audio549541_EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
            if ((filename == null) || ("".equals(filename))) {
                // The filename is missing.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before success, so a playlist that loaded as FRESH is
                // still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled || 
                        (loader != null) && loader.isCancelled() || 
                        (expander != null) && expander.isCancelled()) {
                    // The loading task has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    //
                    // The playlist was loaded successfully. Use a local 
                    // broadcast manager to send the playlist id to any 
                    // interested application components.
                    //
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audio549541_PlaylistManager.Audio549541_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist that a later
                        // expand or save works on.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                Audio549541_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                Audio549541_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    //
                    // Something went wrong, but the task has not
                    // been cancelled.
                    //
                    Intent broadcastIntent = new Intent();
                    // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING; if the
                    // loader fails without throwing, it is still LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            Audio549541_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                            Audio549541_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (Audio549541_ACTION_EXPAND.equals(action)) {
            //
            // Expand the current playlist. If requested, save the 
            // expanded playlist afterwards.
            //
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Takes one read of the static field so the rest of the branch uses the same playlist
            // even if another component replaces it.
            final Playlist currentPlaylist = Audio549541_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                // There is no playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // Missing resource extras default to 0, which getStringArray cannot resolve, so
            // callers must supply all four ids.
            final int filesResId = intent.getIntExtra(
                    Audio549541_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    Audio549541_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    Audio549541_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    Audio549541_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = 
                    intent.getStringExtra(Audio549541_EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a null filename with the flag set
            // still calls savePlaylist, which rejects it and broadcasts ERROR_SAVING.
            boolean saveAfterExpanding = 
                    !"".equals(filename) && intent.getBooleanExtra(
                            Audio549541_EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel delivered earlier to this instance stops the expansion before any resources
            // are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and title, and the lines
                    // below copy its other metadata so the rebuilt playlist keeps them.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        final String[] urls = 
                                resources.getStringArray(filesResId);
                        final String[] titles = 
                                resources.getStringArray(titlesResId);
                        final String[] descriptions = 
                                resources.getStringArray(descriptionsResId);
                        final String[] mimeTypes = 
                                resources.getStringArray(trackTypesResId);
                        expander.creator = currentPlaylist.creator;
                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expander.ownerClassName = currentPlaylist.ownerClassName;
                        expander.artwork = currentPlaylist.artwork;
                        // The four arrays come from separate resources and are passed side by side
                        // to expand.
                        playlist = 
                                expander.expand(urls, titles, descriptions, mimeTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel that landed during expansion wins over a
            // built playlist.
            if ((expander != null) && expander.isCancelled()) {
                // The expanding task has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                // The playlist was expanded successfully. 
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the pre-expansion playlist held in the local variable; the
                // static field is replaced with the expanded one only below.
                AudioService.onPlaylistExpanded(currentPlaylist);

                //
                // Use a local broadcast manager to send the playlist id 
                // to any interested application components.
                //
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Audio549541_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio549541_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            Audio549541_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } 
                // Saving happens after the EXPANDED broadcast, so receivers see the expansion
                // result before SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                //
                // Something went wrong, but the task has not 
                // been cancelled.
                //
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } 
        }
        else if (Audio549541_ACTION_SAVE.equals(action)) {
            // Saves whatever the static current playlist holds; if it is null, or the filename is
            // null or empty, savePlaylist broadcasts ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(Audio549541_EXTRA_FILENAME)
                         );
        }
        else if (Audio549541_ACTION_CANCEL.equals(action)) {
            //
            // Cancelling is handled in onStartCommand.
            //
        }
    }
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && 
            (Audio549541_ACTION_CANCEL.equals(intent.getAction()))) { 
        // onStartCommand runs on the main thread before the intent is queued, so this flag reaches
        // a request already running on the worker thread.
        cancelled = true;
        // Try cancelling any pending tasks so unnecessary 
        // resources aren't used.
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Stop the service.
        stopSelf();
    }
    // The cancel intent is still queued by the superclass, but its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  
  /**
   * Reads this.status for the extra, so every caller sets the status first.
   */
  private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio549541_BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Audio549541_EXTRA_STATUS, status.name());
      if (filename != null) {
          broadcastIntent.putExtra(Audio549541_EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
          broadcastIntent.putExtra(Audio549541_EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  
  /**
   * Returns null on a stale, missing, unreadable, cancelled or failed file; the reason is left
   * only in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
        try {
            // The clock is read before open, so time spent opening the file is not counted toward
            // the age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long playlistAge = now - loader.timestamp;
                // Example: now 10000 and timestamp 4000 give an age of 6000; with max age 5000 the
                // playlist is STALE, with max age 0 it is FRESH. A timestamp later than now gives
                // a negative age, which is STALE unless the check is off.
                if ((maxAgeMilliSecs <= 0) || 
                        ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSecs))) {
                    // The playlist is valid. Load the playlist.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE); 
                }
            }
        } 
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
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
   * On success it broadcasts SAVED with the filename and returns; a rejected argument or an
   * IOException falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field for the save task, which is why onDestroy checks for SAVING
        // before cancelling the loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Save the playlist.
            loader.save(this, filename);
            // The playlist was saved successfully.
            setStatus(PlaylistStatus.SAVED);
            // Use a local broadcast manager to send the filename 
            // to any interested application components.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    Audio549541_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    Audio549541_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return; // success
        } 
        catch (IOException e) {
            e.printStackTrace();     
        }
    }
    //
    // Something went wrong.
    //
    setStatus(PlaylistStatus.ERROR_SAVING); 
    broadcastError(filename, null);
  }

  
  /**
   * Updates the field used by this instance's broadcasts and the preference read by the static
   * getters from other components.
   */
  private void setStatus(PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs = getSharedPreferences(
              Audio549541_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
          final SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(Audio549541_PREF_STATUS, status.name());
              // commit writes synchronously, so a getStatus call made after this returns sees the
              // new value.
              editor.commit();
          }
      }
  }
  
  
  /**
   * Lets other components supply the playlist that expand and save act on without loading a file
   * first.
   */
  static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
      return currentPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(
              Audio549541_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
          if (prefs.contains(Audio549541_PREF_STATUS)) {
              final String s = prefs.getString(
                      Audio549541_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
              status = PlaylistStatus.valueOf(s);
          }
      }
      return status;
  }
  
  /**
   * Each of these helpers reads the stored status once through getStatus and compares it to the
   * named states.
   */
  static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
      final PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * SAVING is also set by the expand branch when saveAfterExpanding holds, so this stays true
   * across an expand-then-save request.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
      final PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns the prefix shared by this service's intent actions and broadcasts.
   * 
   * @return the prefix string.
   */
  public static String getPackagePrefix() {
      return Audio549541_PACKAGE_PREFIX;
  }
  
 }
