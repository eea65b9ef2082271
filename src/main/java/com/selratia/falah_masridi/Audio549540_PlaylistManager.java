/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and keeps the current playlist in a static field that other code reads and
 * replaces through the static accessors. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static readStatus helpers can report progress to any
 * component. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. EXPAND and SAVE work from the static playlist, so a LOAD or
 * setLoadedPlaylist must come first; CANCEL acts in onStartCommand on the main thread.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549540_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that setStatus writes and readStatus reads, holding the status name
	 * under KEY_STATUS.
	 */
	static final String PREFS_NAME = "com.selratia.falah_masridi.Audio549540.PlaylistManager";
	static final String KEY_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549540.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549540.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549540.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549540.PlaylistManager.action.CANCEL";

	static final String BROADCAST_ERROR = "com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used only when a LOAD intent has
	 * no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0, so intents from it never use
	 * this.
	 */
	static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static so it outlives the service instance, which stops once its queue is empty; a later
     * EXPAND or SAVE in a new instance reads this value.
     */
    private static Playlist loadedPlaylist;

	/**
	 * These are volatile because the worker thread writes them in onHandleIntent while the main
	 * thread reads them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio549540_PlaylistManager() {
		super("Audio549540_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service, ready for startService.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio549540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); //A max age of zero means the file is never considered stale regardless of its age
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onDestroy() {
		// A loader is left alone while the status is SAVING, so tearing down the service does not
		// interrupt a save; an expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
	 * this returns; each status change costs a disk write on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
    	final Intent failedIntent = new Intent();
		failedIntent.setAction(BROADCAST_ERROR);
		failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell failures apart, for example NOT_FOUND from
		// CANCELLED_LOADING; the file name and id are added only when known.
		failedIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			failedIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(failedIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty name fails before any file access.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist newlyLoadedPlaylist = loadPlaylist(fileName, maxAgeInMsecs);
				// Checked after loadPlaylist returns because a cancel can arrive while it blocks;
				// a cancelled load discards its result and leaves the shared playlist unchanged.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (newlyLoadedPlaylist != null) {
					if (newlyLoadedPlaylist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist.
						loadedPlaylist = newlyLoadedPlaylist;
						loadIntent.putExtra(EXTRA_FILENAME, fileName);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					// EXTRA_STATUS carries whatever loadPlaylist left, such as STALE or NOT_FOUND;
					// if the loader reported failure or cancellation from open, the status is
					// still LOADING.
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a concurrent setLoadedPlaylist cannot change the base
				// partway through expansion.
				final Playlist basePlaylist = loadedPlaylist;
				final String basePlaylistId;
				final int expandedTrackTitlesResId;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Each resource id defaults to 0 when the extra is absent; the ids must name
					// string arrays for getStringArray to return them.
					final int expandedTrackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					expandedTrackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expandedTrackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String manifestFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so the flag is honoured and savePlaylist
					// then reports ERROR_SAVING.
					final boolean manifestFileNameSaveToSD = !"".equals(manifestFileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL arriving through onStartCommand can
							// reach it; it copies the base's metadata and then builds from four
							// parallel resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] expandedTrackFiles = resources.getStringArray(expandedTrackFilesResId);
								final String[] expandedTrackTitles = resources.getStringArray(expandedTrackTitlesResId);
								final String[] expandedTrackDescriptions = resources.getStringArray(expandedTrackDescriptionsResId);
								final String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);
								expander.artwork = basePlaylist.artwork;
								expander.creator = basePlaylist.creator;
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;
								expander.ownerClassName = basePlaylist.ownerClassName;
								expandedPlaylist = expander.expand(expandedTrackFiles, expandedTrackTitles, expandedTrackDescriptions, expandedTrackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancel during expansion discards the result, leaving the base as the
					// shared playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, before the shared field is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// The save runs inside the same intent, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (manifestFileNameSaveToSD) {
							savePlaylist(expandedPlaylist, manifestFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// Reached when nothing has been loaded or set, so there is no base to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is shared at this moment; if none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or an I/O error; only staleness and
	 * exceptions change the status here.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMsecs) {
		final Playlist playlist;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before open so the file's age is measured from when the request started.
				final long now = System.currentTimeMillis();
				fileTask.open(this, fileName);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					return null;
				}
				final long fileAge = now - fileTask.timestamp;
				// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives an
				// age above the limit, so STALE. A timestamp in the future gives a negative age
				// and is also stale; a max age of 0 or less skips the check.
				if (maxAgeInMsecs > 0 && (fileAge < 0 || fileAge > maxAgeInMsecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileTask.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the fileTask field for the save, so onDestroy's SAVING test protects this task.
		fileTask = new Playlist.PlaylistLoader(playlistToSave);
		if (fileTask == null) {
			return;
		}
		try {
			fileTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// setStatus always stores an enum name, so valueOf parses it; a missing key yields
			// UNKNOWN.
			return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too, since an
		// expansion can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static public String getPrefsName() { return "com.selratia.falah_masridi.Audio549540.PlaylistManager."; }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD through this
	 * service.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist= playlist;
	}
}
