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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is written to SharedPreferences, so other components can poll it through the
 * static helpers, and each outcome is broadcast through broadcastManager.
 */
public class Audio549633_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread. No shown code
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared by later LOAD, EXPAND
	 * and SAVE intents.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio549633_PlaylistManager() {
		super("Audio549633_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the age check, so any saved playlist is accepted. Without this
	 * extra, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.LOAD", null, context, Audio549633_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;	
	}
	
	/**
	 * Loads the playlist from the specified file.
	 * If the saved playlist is older than the maximum age, the status becomes STALE and nothing is returned.
	 * @param filename Name of the file from which the playlist shall be loaded.
	 * @param maxAgeMilliseconds Maximum age of validity; not checked if zero or less.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null on every failure path. The reason is left in status, for example STALE or
		// NOT_FOUND, and the caller broadcasts it.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the moment loading began.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns without changing status, so status stays LOADING as set by
				// onHandleIntent.
				if (loader.hasFailed() || loader.isCancelled())
					return null;
				else {
					// Example: with maxAge 86400000 and timestamp 90000000 ms before now, age is
					// 90000000, which is greater than the limit, so the result is STALE. A
					// negative age, where the timestamp lies after now, is also treated as STALE.
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
						playlist = loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Obtains the current playlist loading, expanding or saving status from SharedPreferences.
	 * UNKNOWN if none found.
	 * @param context Current context (e.g., this)
	 * @return The current PlaylistStatus from preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// valueOf throws IllegalArgumentException for an unknown name. Renaming a PlaylistStatus
		// constant therefore breaks any status already stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match setStatus.
		final SharedPreferences preferences = context.getSharedPreferences("com.selratia.falah_masridi.Audio549633.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Action and broadcast strings start with this prefix. Extra keys use
	 * "com.selratia.falah_masridi.PlaylistManager.extra." instead.
	 */
	public static String getActionPrefix() {
		return "com.selratia.falah_masridi.Audio549633.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist in the specified file.
	 * If successful, a PLAYLIST_SAVED broadcast is sent; otherwise an ERROR broadcast is sent.
	 * @param playlist Playlist to be saved.
	 * @param filename Filename in which playlist shall be saved. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// Status is set before the broadcast, so a receiver that calls getStatus sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Skips the error tail below, which is reached only for invalid arguments or an
				// IOException.
				return;
			}
			catch (IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current playlist loading, expanding or saving status in SharedPreferences.
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for its STATUS extra.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.selratia.falah_masridi.Audio549633.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast containing the status of the error and any filename or playlist ID associated with the error.
	 * @param filename Filename associated with error; may be null
	 * @param playlistId ID of a playlist associated with the error; may be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the status signifying that the playlist is expanding. 
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the status signifying that the playlist is loading or expanding. 
	 * @return True if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the status signifying that the playlist is saving or expanding. 
	 * @return True if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Instantiates local broadcast manager. 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent runs. Every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a write already under way can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Performs processing of this Intent based on the action specified within it.
	 * This method is called on a worker thread.
	 * @param intent Intent containing the desired action and any parameters/extras.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation can arrive while loading, so the flags are checked only after the
				// load returns.
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
	    			if (loadedPlaylist != null) {
	    				Intent broadcast = new Intent();
	    				broadcast.setAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// currentPlaylist changes only when a load succeeds.
	    				currentPlaylist = loadedPlaylist;
	    				broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
	    				broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcast);
	    			}
				}
				else {
					// The STATUS extra tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot, so replacing the static field later does not affect this
				// expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				// The four IDs default to 0, which is not a valid resource ID, so getStringArray
				// would throw. Callers must supply all four.
				final int filenamesResId = intent.getIntExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String expandedPlaylistFilename = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a missing filename still allows saving.
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(expandedPlaylistFilename)
						&& intent.getBooleanExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					playlist = null;
					return;
				}
				else
					if (basePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filenamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.creator = basePlaylist.creator;
								expander.category = basePlaylist.category;
								// The expanded playlist keeps its screen, which the playing notification reopens.
								expander.ownerClassName = basePlaylist.ownerClassName;
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					} 
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);
		    		if (playlist != null) {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// From here on, a later SAVE writes the expanded playlist rather than the
		        		// base one.
		        		currentPlaylist = playlist;
		        		broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		broadcastManager.sendBroadcast(broadcast);
		    		}
					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, expandedPlaylistFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread, so CANCEL takes effect while the worker is busy rather than waiting
     * in the queue. The intent still goes to super and is ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Check if action is cancel request
    	if (intent != null && "com.selratia.falah_masridi.Audio549633.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
    	}
        return super.onStartCommand(intent,flags,startId);

    }
}
