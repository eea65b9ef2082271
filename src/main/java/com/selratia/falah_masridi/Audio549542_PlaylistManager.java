/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, while
 * expansion builds a new Playlist from four string-array resources with a
 * Playlist.PlaylistExpander. Each step records a PlaylistStatus through setStatus, both in a field
 * and in shared preferences, so the static readStatus helpers can answer from other components.
 * The static currentPlaylist is what expand and save work on and what a successful load or
 * expansion replaces, and a cancel intent is caught early in onStartCommand on the main thread.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549542_PlaylistManager extends IntentService
{
	/*
	 * Performs the loading, saving and expansion operations on Playlist
	 * objects off the main thread.  Results are returned through local
	 * broadcasts that the caller should register to receive:
	 * 
	 * BROADCAST FROM ACTION LOAD:
	 * On successful completion: broadcasts an Intent via the
	 * LocalBroadcastManager with the default category and
	 * BROADCAST_PLAYLIST_LOADED.
	 * If no playlist was loaded the broadcast will have
	 * BROADCAST_PLAYLIST_NOT_LOADED and an EXTRA_STATUS with the
	 * PlaylistStatus of the manager when it terminated.
	 * 
	 * BROADCAST FROM ACTION EXPAND:
	 * On completion the Intent broadcast will have BROADCAST_PLAYLIST_EXPANDED.
	 * On failure an error broadcast is sent instead (see ALL).
	 * 
	 * RESULTS FROM SAVE:
	 * The manager broadcasts an Intent with BROADCAST_PLAYLIST_SAVED on
	 * successful completion, BROADCAST_ERROR_RETURNED if there was a problem.
	 * 
	 * ALL:
	 * The manager broadcasts an Intent with BROADCAST_ERROR_RETURNED if there
	 * was a problem that prevented any of the above actions from completing.
	 * The broadcast will have an EXTRA_STATUS with the PlaylistStatus the
	 * manager service had when it terminated.  If it was intending to work
	 * with a specific playlist file the Intent will also have EXTRA_FILENAME,
	 * but depending on the errant action this can be absent.
	 */
	private static final java.lang.String PACKAGE_NAME =								"com.selratia.falah_masridi.PlaylistManager";
	/**
	 * Actions and broadcast names share this prefix, but the extra keys below are built from
	 * PACKAGE_NAME instead, so senders and receivers must use these constants rather than retyping
	 * the strings.
	 */
	public static java.lang.String getActionPrefix() {
		return "com.selratia.falah_masridi.Audio549542.PlaylistManager.";
	}
	protected static final String ACTION_CANCEL_PLAYLIST =
			getActionPrefix() + "action.CANCEL";
	protected static final String ACTION_EXPAND_PLAYLIST =
			getActionPrefix() + "action.EXPAND";
	protected static final String ACTION_LOAD_PLAYLIST =
			getActionPrefix() + "action.LOAD";
	protected static final String ACTION_SAVE_PLAYLIST =
			getActionPrefix() + "action.SAVE";

	protected static final String BROADCAST_ERROR_RETURNED =
			getActionPrefix() + "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	protected static final String EXTRA_FILENAME =								PACKAGE_NAME + ".extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID =							PACKAGE_NAME + ".extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID =							PACKAGE_NAME + ".extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =					PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =					PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =					PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS =						PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	
	protected static final String EXTRA_PLAYLIST_ID =							PACKAGE_NAME + ".extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS =								PACKAGE_NAME + ".extra.STATUS";
	
	private static final String SHARED_PREFS_NAME = "com.selratia.falah_masridi.Audio549542.PlaylistManager";
	private static final String STATUS_KEY_NAME = "STATUS";

	/**
	 * Static, so it outlasts any one service instance and can be read through getCurrentPlaylist
	 * by other components; a load or expansion replaces it only when it succeeds and was not
	 * cancelled.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by load and save: each assigns a new loader here, so a cancel reaches whichever
	 * loader is working at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	
	public Audio549542_PlaylistManager() {
		super("Audio549542_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio549542_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);												// Never stale
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed. In the first three cases the reason is left in status; in the cancelled or failed
	 * case no status is written and the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long expirationInMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with a max age of one day (86,400,000 ms), a file stamped two hours
					// earlier gives 7,200,000 ms elapsed and passes; a timestamp later than now
					// gives a negative elapsed time and counts as stale.
					long elapsedTime = currentTime - loader.timestamp;
					if (expirationInMillisecs <= 0l ||
							(elapsedTime >= 0l &&
							elapsedTime <= expirationInMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {									// stale, so return null
						newStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		
		if (newStatus != null) {
			setStatus(newStatus);
		}
		
		return playlist;
	}
	

	/**
	 * Reads the status last written by setStatus from shared preferences, so any component can
	 * query it without the service running; returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY_NAME)) {
				status = PlaylistStatus.valueOf(settings.getString(
						STATUS_KEY_NAME,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING is reported as true by isLoading and isSaving alike.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING ||
				result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING ||
				result == PlaylistStatus.EXPANDING;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist suppliedPlaylist) {
		currentPlaylist = suppliedPlaylist;
	}
	
	
	/**
	 * Writes the playlist to filename through a loader that wraps it. A null playlist or a null or
	 * empty name skips the write and, like an IOException, ends as ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist theList = playlist;
		
		boolean savedOK = false;
		
		if (theList != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(theList);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					Intent theIntent = new Intent();
					theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(theIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Updates the field and persists it with commit, which writes before returning, so a
	 * readStatus call made right after sees the new value. broadcastError reads the field, so the
	 * status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * A null filename or playlist ID is left out of the intent, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_ERROR_RETURNED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			theIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(theIntent);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Allow the onHandleIntent() operation in progress to come to a natural
		 * conclusion if it's already saving ...
		 */
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			// If this happens before loadPlaylist checks isCancelled after open, the playlist is
			// not created and onHandleIntent reports CANCELLED_LOADING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale; createLoadIntent
				// always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);												// one day
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the load result: even a playlist that was already
					// created is not installed as currentPlaylist.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								theIntent.putExtra(EXTRA_FILENAME, filename);
								theIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(theIntent);
							}
						} else {
							// Here status carries why nothing was loaded, such as STALE or
							// NOT_FOUND, or still LOADING if the loader failed without an
							// exception.
							Intent theIntent = new Intent();
							theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							theIntent.putExtra(EXTRA_STATUS, status.name());
							theIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(theIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expansion left in
				// currentPlaylist; with none, it fails at once with ERROR_EXPANDING.
				playlist = currentPlaylist;

				if (playlist != null) {
					String playlistID = playlist.id;
					
					// A missing extra gives resource ID 0, which getStringArray cannot resolve, so
					// all four array IDs must be supplied.
					int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String nameForImmediateSave = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveImmediately = false;
					// A null filename also passes this test; savePlaylist then turns it into
					// ERROR_SAVING and an error broadcast after the expanded one.
					if (!"".equals(nameForImmediateSave)) {
						saveImmediately = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
					
					Playlist expanded = null;
					// A cancel that arrived before this point returns here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] fileNames = resources.getStringArray(filesArrayID);
									String[] titles = resources.getStringArray(titlesArrayID);
									String[] descriptions = resources.getStringArray(descriptionsArrayID);
									String[] trackTypes = resources.getStringArray(trackTypesArrayID);
									
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.ownerClassName = playlist.ownerClassName;
									expander.creator = playlist.creator;
									expander.artwork = playlist.artwork;
									expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expand is checked only after build returns, so a cancelled
					// result is discarded and currentPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (expanded != null) {
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the expanded list; an optional
								// save follows, with its own SAVED or error broadcast.
								currentPlaylist = expanded;
								theIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								localBroadcastManager.sendBroadcast(theIntent);
							}
							if (saveImmediately) {
								savePlaylist(expanded, nameForImmediateSave);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and treats a null currentPlaylist or a missing
				// filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel reaches the work now in progress instead of waiting behind it. super still queues the
	 * cancel intent, which onHandleIntent ignores, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
