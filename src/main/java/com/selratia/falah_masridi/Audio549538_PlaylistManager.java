/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each step by
 * writing a status name to shared preferences and sending local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a larger playlist from four string-array resources on top of
 * currentPlaylist and may then save it, while a save writes currentPlaylist to a file. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags the worker checks once
 * loading or expanding returns. Static helpers let other components read the persisted status.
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

public class Audio549538_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. Load, expand and setCurrentPlaylist write
	 * it; expand and save read it, so an expand or save needs an earlier load or set.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549538.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio549538_PlaylistManager() {
		super("Audio549538_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; the 24-hour default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio549538_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is missing, reading throws, or
	 * the file is too old; only a fresh load sets FRESH and notifies AudioService before the
	 * caller broadcasts. A cancelled or failed loader that throws nothing leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before open, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: a timestamp one hour ago gives age 3,600,000 ms, which passes the
					// default limit of 86,400,000 ms. A timestamp in the future gives a negative age
					// and counts as stale unless the limit is 0 or less.
					long age = now - loader.timestamp;

					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// loaded file is too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.selratia.falah_masridi.Audio549538.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix shared by the action constants and every broadcast action; the literal in ACTION_LOAD
	 * starts with the same text.
	 */
	public static String getActionPrefix() {
		return "com.selratia.falah_masridi.Audio549538.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING.
	 * An IOException also falls through to that path; only a successful save returns early with
	 * SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			// do nothing
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.selratia.falah_masridi.Audio549538.PlaylistManager", 0);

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
	 * A loader is left running while SAVING so a save in progress is not cut off; an active
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {

		// cancel any unfinished processes
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the filename is checked, so isLoading reports true
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						(1000 * 60 * 60 * 24));

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel from any source, whether the service flag, the loader or the expander,
				// turns the result into CANCELLED_LOADING.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					if (playlist != null) {
						if (playlist != null) {
							// announce that a playlist has been loaded
							Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells listeners why: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader stopped without an exception.
						Intent broadcast = new Intent();
						broadcast
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				Resources res = null;

				// Expansion works on whatever load or setCurrentPlaylist stored last; null gives
				// ERROR_EXPANDING with neither filename nor id.
				playlist = currentPlaylist;

				if (playlist != null) {

					String playlistId = playlist.id;

					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean save = false;

					// A null filename passes this test, because "" never equals null, so saving
					// can be requested and then fail in savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null && (res = getResources()) != null) {

						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);

						if (expander != null) {
							// The four arrays go to expand in this order: files, titles,
							// descriptions, track types.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist so the expanded one
							// keeps its description, creator, category, owner and artwork.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = playlist.description;
							playlistExpander.creator = playlist.creator;
							playlistExpander.category = playlist.category;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							playlistExpander.artwork = playlist.artwork;
							expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}

					// A null expander also reaches here when getResources returned null;
					// expandedPlaylist then stays null and the result is ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						// Expanding playlist wasn't cancelled

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								// announce that an expanded playlist
								// has been loaded
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before saving, so a later ACTION_SAVE writes the
								// expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					} else {
						// expanding playlist was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist when the inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running. The cancel intent is still handed to super, which queues it, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status extra is read at send time, so each caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * True only while an expansion is marked in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING ? true
				: false;
	}

	/**
	 * EXPANDING also counts as loading, so callers waiting on a load also wait on an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) ? true
						: false;
	}

	/**
	 * EXPANDING counts because an expansion can end in a save when the request asks for one.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// expanding may be followed by saving
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true
						: false;
	}
}
