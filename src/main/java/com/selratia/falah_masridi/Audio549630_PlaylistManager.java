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
 * An IntentService subclass  contains a Playlist.PlaylistExpander
 * to load playlists from a file and expand them.
 * loaded playlist is stored in a static field and thus re-used between activity instances.
 */
public class Audio549630_PlaylistManager extends IntentService {
	
	//
	//
	// Private members
	
	/**
	 * Playlist loaded using this service.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * This service status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * intent action prefix
	 */
	private static final String ACTION_PREFIX = "com.selratia.falah_masridi.Audio549630.PlaylistManager.";
	
	/**
	 * intent action for loading playlists
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * intent action for saving playlists
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * intent action for expanding playlists
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * intent action for cancelling playlist expanders
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * intent action for broadcasting playlist successful loading
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * intent action for broadcasting playlist not loaded
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * intent action for broadcasting playlist successful saving
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * intent action for broadcasting playlist expanded
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * intent action for broadcasting errors
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * bundle extra name for the playlist id
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * bundle extra name for the file name
	 */
	public static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	
	/**
	 * bundle extra for the status name
	 */
	public static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
	
	/**
	 * bundle extra for the files resource id
	 */
	public static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * bundle extra for the titles resource id
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * bundle extra for the descriptions resource id
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * bundle extra for the track types resource id
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * bundle extra for specifying a maximum time interval between the file timestamp and the current time
	 * to allow when loading a playlist (optional)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * bundle extra for specifying that a playlist should be saved after expanding it
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * a playlist loader
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * a playlist expander
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * indicates if this service is being stopped if so
	 * it helps the expander to notice that he must stop.
	 */
	private volatile boolean cancelled;
	
	/**
	 * a broadcast manager for sending broadcasts
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an intent.
	 * @param context Context
	 * @param filename a filename
	 * @return an intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Audio549630_PlaylistManager.class);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns the age check off, because loadPlaylist only tests age when the
		// limit is above zero. Without this extra, onHandleIntent would apply its one-day default.
		playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return playlistLoadIntent;
	}
	
	/**
	 * Loads a playlist.
	 * @param filename name of the file
	 * @param maxAgeMillisecs the maximum age of the file if it is found
	 * @return the playlist if loaded correctly otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancel, failure, staleness or an exception. Only the stale and exception
		// paths change the status here, so after a cancel or failure it stays as the caller set it
		// (LOADING from onHandleIntent).
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			// FileNotFoundException extends IOException, so its catch must stay first for a
			// missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
			try {
				// load time
				long time = System.currentTimeMillis();
				// The start time is taken before load, so age is measured from when loading began.
				// The loader is kept in a field so onStartCommand and onDestroy can cancel it
				// mid-load.
				this.playlistLoader.open(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return null;
				// if this file is not too old
				long age = time - this.playlistLoader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with a
				// limit of 86400000 and a file written 90000000 ms before loading began, the
				// status is STALE. A limit of 0 or less accepts any age.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent stores the playlist in the
				// static field and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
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
	 * Reads persisted service status from the given context app's preferences
	 * @param context Context
	 * @return the previous status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus preservedStatus = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match those used in setStatus. An
		// absent key gives UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.selratia.falah_masridi.Audio549630.PlaylistManager", Context.MODE_PRIVATE);
		// Only names written by setStatus are expected here; valueOf throws
		// IllegalArgumentException for any other stored string.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			preservedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return preservedStatus;
	}
	
	/**
	 * @return the ACTION_PREFIX static field
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets a loaded playlist
	 * @param loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio549630_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Saves a playlist.
	 * @param playlist the playlist to save
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The same field that holds a loader during LOAD holds the saver here, which is why
			// onDestroy checks for SAVING before cancelling it.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				// Returning here keeps the error path below for failures only.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the service status.
	 * @param status A new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The volatile field serves this instance; the static isExpanding-style helpers read the
		// persisted copy instead.
		this.status = status;
		// Persist the current status
		SharedPreferences prefs = getSharedPreferences("com.selratia.falah_masridi.Audio549630.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null && (prefsEditor = prefs.edit()) != null) {
			prefsEditor.putString("STATUS", status.name());
			// commit writes synchronously, so a readStatus call made after this returns sees the
			// new value.
			prefsEditor.commit();
		}
	}
	
	/**
	 * Sends ACTION_ERROR carrying the current status name, so callers set the status first. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	//
	//
	// Public static methods
	
	/**
	 * @return loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * @param context Context
	 * @return true if this service status is expanding (from application preferences)
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context Context
	 * @return true if this service status is loading or expanding (from application preferences)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context Context
	 * @return true if this service status is saving or expanding (from application preferences)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	//
	//
	// Constructors ans overriden methods
	
	public Audio549630_PlaylistManager() {
		super("Audio549630_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager; onHandleIntent always runs after onCreate, so it
		// is set by then.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not marked cancelled. A running or
		// waiting load or expansion is cancelled when the service stops.
		if (this.status != PlaylistStatus.SAVING &&
			this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load a playlist file.
				// read the filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// read the maximum age, one day by default
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// load the playlist
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result. The expander field may still hold one
					// from an earlier EXPAND in this service instance, and its cancelled state
					// also counts.
					if (this.cancelled ||
							(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// broadcast a not-loaded message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader was cancelled or failed
						// without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// broadcast a loaded message
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored statically so later EXPAND and SAVE intents and new activity
							// instances can use it. It is set before the broadcast so receivers
							// calling getLoadedPlaylist find it.
							Audio549630_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand a playlist previously loaded.
				String id = null;
				Playlist playlist = null;
				// get the loaded playlist if there is a loadedPlaylist
				Playlist loaded = loadedPlaylist;
				if (loaded != null) {
					id = loaded.id;
					// get resources ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// get filename
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// check saving afterwards
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// load the files into strings arrays
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if (loaded != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
							if (this.playlistExpander != null) {
								// read player's resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// expand them
								this.playlistExpander.artwork = loaded.artwork;
								this.playlistExpander.description = loaded.description;
								this.playlistExpander.creator = loaded.creator;
								this.playlistExpander.category = loaded.category;
								this.playlistExpander.ownerClassName = loaded.ownerClassName;
								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported even if a playlist was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						// set status
						setStatus(PlaylistStatus.EXPANDED);
						// notify the audio service about this new expanded playlist
						AudioService.onPlaylistExpanded(loaded);
						// broadcast a loaded message
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio549630_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							// save it
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No playlist has been loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is held statically; a null one gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = 0;
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs on the main thread at once.
			// onHandleIntent handles queued intents one at a time and would reach it only after
			// the current job.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any loading or expanding operation.
				this.cancelled = true;
				// check on the playlist loader
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		// CANCEL intents are also passed on, so they are queued and reach onHandleIntent, where
		// they do nothing.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
