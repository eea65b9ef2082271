/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * runs loadPlaylist and publishes the result in the static currentPlaylist; EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources and can then save it; SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in the volatile field and in
 * shared preferences, so the static helpers can report progress to other components. CANCEL is
 * caught in onStartCommand on the main thread, which marks the loader or expander the worker is
 * using; onDestroy also cancels unfinished work, but leaves a loader alone while the status is
 * SAVING.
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

public class Audio549545_PlaylistManager extends IntentService {
	/**
	 * The request actions are private, so onHandleIntent and onStartCommand only act on intents
	 * whose action matches one of these strings exactly.
	 */
	private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549545.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549545.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549545.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549545.PlaylistManager.action.CANCEL";

	public static String getActionPrefix() {
		return "com.selratia.falah_masridi.Audio549545.PlaylistManager.";
	}
	/**
	 * Receivers register for these actions, and every broadcast sent here also carries
	 * CATEGORY_DEFAULT.
	 */
	static final String ACTION_LOAD_BROADCAST = "com.selratia.falah_masridi.Audio549545.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_EXPAND_BROADCAST = "com.selratia.falah_masridi.Audio549545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVE_BROADCAST = "com.selratia.falah_masridi.Audio549545.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR_BROADCAST = "com.selratia.falah_masridi.Audio549545.PlaylistManager.broadcast.ERROR";
	static final String ACTION_NOT_LOADED_BROADCAST = "com.selratia.falah_masridi.Audio549545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String 
			EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the SharedPreferences file and the key under which setStatus stores the status name;
	 * readStatus parses it back with valueOf.
	 */
	private static final String STATUS_PERSISTANCE = "com.selratia.falah_masridi.Audio549545.PlaylistManager";
	private static final String STATUS_PERSISTANCE_KEY = "STATUS";

	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
	 * read and mark them on the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;	// Loads or saves the playlist
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Create an Intent that will instruct Audio549545_PlaylistManager to asynchronously load a playlist.
	 * When done loading the playlist, a broadcast Intent will be sent.
	 * 
	 * @param context	The Context to start the IntentService with.
	 * @param filename	The name of the playlist to (re)load.
	 * @return	The LOAD Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio549545_PlaylistManager.class);
		// The filename must be non-empty, or onHandleIntent reports ERROR_LOADING.
		intent.putExtra(EXTRA_FILENAME, filename);
		// "0" disables the staleness check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader was
	 * cancelled or failed; in the last two cases no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before open so a CANCEL arriving mid-open can mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				loader.open(this, playlistName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, giving STALE; a timestamp later than now gives a
					// negative age, also STALE; maxAge 0 skips the check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// DEV: At this point we can assume that the PlaylistLoader did not get cancelled and threw no exception
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent publishes it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to yield the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status instead of the field, so callers need no service instance; the
	 * result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
	
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PERSISTANCE, 0);
		if (preferences != null && preferences.contains(STATUS_PERSISTANCE_KEY)) {
			retval = PlaylistStatus.valueOf(preferences.getString(STATUS_PERSISTANCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	static Playlist getCurrentPlaylist() { return Audio549545_PlaylistManager.currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		Audio549545_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an
	 * error broadcast; only success returns early after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL mark this saving loader too, while
			// onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_SAVE_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The field is set first because broadcastError and onDestroy read it; commit writes the
	 * preference synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(STATUS_PERSISTANCE, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PERSISTANCE_KEY, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status name, so setStatus must be called first for
	 * receivers to tell which failure happened.
	 */
	private void broadcastError(String filename, String mPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (mPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, mPlaylistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	public Audio549545_PlaylistManager() {
		super("Audio549545_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING; a running or pending
		// expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) { if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so isLoadingOrExpanding reports true during the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a playlist loaded just before a CANCEL is
					// discarded; a cancelled expander still held from an earlier EXPAND on this
					// instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_LOAD_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio549545_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Tell listeners that no playlist was loaded:
						Intent broadcast = new Intent();
						// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader was cancelled or failed.
						broadcast.setAction(ACTION_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a setCurrentPlaylist call during expansion does not change
				// the source.
				final Playlist p = Audio549545_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String loadedFilename = null;
				if (p != null) {
					loadedFilename = p.id;
					// An absent extra yields 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException; callers must supply all
					// four.
					final int 
							albumFeedsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
							albumTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
							syntacticDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING true and a filename other than empty; a
					// null filename passes here and then ends as ERROR_SAVING inside savePlaylist.
					final boolean savePlaylist = (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so CANCEL can reach it; it takes id and title from
							// the source, and the next lines copy the remaining metadata.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] worksheetNames = resources.getStringArray(albumFeedsResId),
											   albumTitles = resources.getStringArray(albumTitlesResId), 
											   syntacticDescriptions = resources.getStringArray(syntacticDescriptionsResId),
											   trackTypeStrings = resources.getStringArray(trackTypesResId);
								expander.creator = p.creator;
								expander.description = p.description;
								expander.category = p.category;
								expander.ownerClassName = p.ownerClassName;
								expander.artwork = p.artwork;
								expandedPlaylist = expander.expand(worksheetNames, albumTitles, syntacticDescriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancellation wins over a built result, reporting CANCELLED_EXPANDING with
					// the source id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedFilename);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist p, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(p);
						// Tell listeners that the expanded playlist is ready
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_EXPAND_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here a later SAVE writes the expanded playlist.
							Audio549545_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (savePlaylist) {		// Save the expanded playlist if asked to
							// Runs after the EXPANDED broadcast, moving the status to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedFilename);
					}
				} else { 
					// No playlist has been loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or filename ends as ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio549545_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This "cancels" a loading or expanding process whether its being done on the same intent thread, or on another
		// service thread:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so these marks
			// reach a worker still busy with an earlier intent; the queued CANCEL itself does
			// nothing in onHandleIntent.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// Calling super keeps IntentService queuing every intent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
