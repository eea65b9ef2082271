/*
 * Loads a playlist from a file, expands the last loaded playlist with tracks from resource string
 * arrays, and saves it back, reporting each outcome as a local broadcast. Work intents run one at
 * a time on the worker thread through onHandleIntent. A cancel intent is caught earlier in
 * onStartCommand on the main thread and sets flags that the worker checks. Most steps record a
 * PlaylistStatus both in a volatile field and in shared preferences, so readStatus and the
 * isLoading-style helpers can check progress from other components. Expanding and saving work on
 * the static last playlist, so a load must succeed first.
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

public class Audio549636_PlaylistManager extends IntentService {
	
	private static final String NAME = "Audio549636_PlaylistManager";

	// Actions
	private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549636.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549636.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549636.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549636.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_MAX_AGE = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status name in the NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * NOT_FOUND, STALE or an I/O error apart.
	 */
	private static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";

	// Broadcasted messages
	private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the current status and, when known, the filename and playlist
	 * id.
	 */
	private static final String BROADCAST_ERROR = "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.ERROR";
	
	// Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets the loader state and cancels the expander on the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after a cancel this service instance treats any later load or
	 * expand it handles as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is what expand
	 * and save act on.
	 */
	private static Playlist lastPlaylist;
	
	// Lifecycle
	
	public Audio549636_PlaylistManager() {
		super(NAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this local manager, so receivers must register with
		// LocalBroadcastManager, not with the global context.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because IntentService queues intents for onHandleIntent,
			// where a cancel would wait until the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, without touching
				// the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Any of three cancel signals is checked after loading, and it wins over a
					// loaded playlist, which is then dropped.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancelled by request, or the loader or expander was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						// Broadcast the playlist
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver can fetch it through
							// getLastPlaylist and match it to the id in the intent.
							lastPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					}
					else {
						// loadPlaylist has left the reason in status: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if the loader reported failure or
						// cancellation.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist lastPlaylist = Audio549636_PlaylistManager.getLastPlaylist();
				String playlistId = null;
				if (lastPlaylist != null) {
					playlistId = lastPlaylist.id;
					// Each resource id defaults to 0 when the extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving after expansion is only taken from the intent when the filename isn't
					// empty; savePlaylist later rejects a null filename with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					}
					else if (lastPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel in onStartCommand or onDestroy can
							// stop it mid-expand; the copied metadata carries the loaded
							// playlist's details into the expanded one.
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
				                String[] titles = res.getStringArray(titlesResId);
				                String[] descriptions = res.getStringArray(descriptionsResId);
				                String[] trackTypes = res.getStringArray(trackTypesResId);

				                expander.description = lastPlaylist.description;
				                expander.artwork = lastPlaylist.artwork;
				                expander.source = lastPlaylist.source;
				                expander.category = lastPlaylist.category;
				                expander.ownerClassName = lastPlaylist.ownerClassName;
				                // Add the tracks from the resource arrays and build the expanded playlist
				                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}					
					
					// Cancellation during expand takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						// The expanded playlist replaces the static last playlist, so a later save
						// or expand uses the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the service
						AudioService.onPlaylistExpanded(lastPlaylist);

						// Now broadcast the playlist
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio549636_PlaylistManager.setLastPlaylist(playlist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}

						// Saves the newly expanded playlist, not the one that was loaded.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever getLastPlaylist returns; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio549636_PlaylistManager.getLastPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {

		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses the loader field, so while status is SAVING the loader belongs
			// to a save and is left alone.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	// Implementation
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		
		setStatus(PlaylistStatus.SAVING);

		// Assigned to the shared field, which is why onDestroy skips cancelling the loader while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Playlist saved. Broadcast a message.
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(newIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the load fails, is cancelled, or the file is stale. For example, with
	 * maxAge 86400000 and a file timestamp two days old, diff is 172800000, which exceeds maxAge,
	 * so the result is STALE. A maxAge of 0 turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			// Returns null without changing status, which leaves LOADING for onHandleIntent to
			// report.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long diff = currentTime - loader.timestamp;
			// A timestamp in the future also counts as stale
			if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			else {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Notify the service
				AudioService.onPlaylistLoaded(playlist);
			}	
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		String PREFS_NAME = "com.selratia.falah_masridi.Audio549636.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		
		if (settings != null) {
			// Write data to shared preferences
			SharedPreferences.Editor editor = settings.edit();
			if (editor == null) return;
			
			editor.putString("STATUS", status.name());

			editor.commit();
		}
	}

	/**
	 * Returns UNKNOWN when the preferences hold no STATUS key; otherwise it maps the stored name
	 * back to its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String PREFS_NAME = "com.selratia.falah_masridi.Audio549636.PlaylistManager";
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Includes the current status field, so callers must call setStatus before this to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			newIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(newIntent);
	}
	
    /**
     * The preferences file name from setStatus with a trailing dot.
     */
    public static String getPrefsPrefix() {
        return "com.selratia.falah_masridi.Audio549636.PlaylistManager.";
    }

	// Static interface
	
	/** 
	 * Create an intent to load the playlist
	 * 
	 * @param context Context within which to instantiate the intent
	 * @param filename Playlist filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 turns off the staleness check, so loads started by this helper accept
		// files of any age.
		final Intent intent =
				new Intent(ACTION_LOAD,
						null,
						context,
						Audio549636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
		
	}

	/**
	 * Return whether a playlist is currently being expanded
	 * 
	 * @param context Context
	 */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted status, not the live field, so it reflects the last recorded step
    	// even if no service instance is running.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Return whether a playlist is currently being loaded or expanded
	 * 
	 * @param context Context
	 */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// A load that ended in any other state, such as CANCELLED_LOADING or FRESH, makes this
    	// false.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Return whether a playlist is currently being saved or expanded
	 * 
	 * @param context Context
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// SAVING stays set if a save started and was never followed by another status.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Get the last playlist loaded. Playlist will be fully expanded if it was expanded.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Set the last playlist loaded.
	 */
	static void setLastPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save actions operate on.
		lastPlaylist = playlist;
	}

}
