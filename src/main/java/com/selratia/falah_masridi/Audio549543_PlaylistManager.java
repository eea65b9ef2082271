/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * loaded one from resource string arrays, and saves it back to a file. The playlist it works on is
 * kept in a static field, so later intents and the static helpers share it. Each step records its
 * progress in an in-memory field and in private SharedPreferences, which other components read
 * through readStatus. Results go out as local broadcasts. Cancel intents are caught in
 * onStartCommand on the main thread, so they can flag cancellation and stop the active loader or
 * expander while the worker is still busy.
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

public class Audio549543_PlaylistManager extends IntentService {

	/**
	 * Set after a successful load or expand, and read by later expand and save intents. Being
	 * static, it outlives a single service instance within the process.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Used both as the namespace for actions and broadcasts and as the name of the
	 * SharedPreferences file that holds the status.
	 */
	private static String packagePrefix = "com.selratia.falah_masridi.Audio549543.PlaylistManager";
	// actions:
	private static String actionLoad = packagePrefix + ".action.LOAD";
	private static String actionCancel = packagePrefix + ".action.CANCEL";
	// extras (parameters):
	private static String extraFileName = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum file age in milliseconds, where 0 disables the check. If the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static String extraDuration = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static String extraPlaylistId = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	// broadcasts:
	private static String broadcastPlaylistLoaded = packagePrefix + ".broadcast.PLAYLIST_LOADED";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. broadcastError reports the current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save so that the main thread can cancel whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand. A new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	public Audio549543_PlaylistManager() {
		super("Audio549543_PlaylistManager");
	}

	/**
	 Creates an Intent to load a playlist with no maximum age.
	 */
	static Intent createLoadIntent(final Context c,
								   final String sFileName) {
		Intent i = new Intent(actionLoad, null, c, Audio549543_PlaylistManager.class);
		i.putExtra(extraFileName, sFileName);
		// An age of 0 tells loadPlaylist to skip the staleness test.
		i.putExtra(extraDuration, (long) 0);
		return i;
	}

	/**
	 Loads playlist.
	 <p/>
	 If the age of the playlist file is older than the duration parameter (milliseconds) it is discarded and not loaded.
	 <p/>
	 If duration is set to 0, this test is disabled, and the playlist will be loaded unconditionally.
	 <p/>
	 If this method fails to return a loaded playlist, the stored status tells why.
	 <p/>
	 Examples of such errors:<br/>
	 *
	 if the file does not exist,
	 *
	 if the file exists but fails to be read,

	 @param sFileName
	 name of the playlist file
	 @param duration
	 maximum age of the file in milliseconds; 0 disables the check
	 @return playlist if one loaded successfully; null if it couldn't
	 */
	private Playlist loadPlaylist(final String sFileName,
								  final long duration) {

		long millisNow;
		PlaylistStatus notLoadedStatus;
		Playlist p = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
		return p;
		try {
		millisNow = System.currentTimeMillis();
		playlistStore.open(this, sFileName);
		// Returns without setting a status, so the status stays LOADING. onHandleIntent then
		// checks for cancellation.
		if (playlistStore.isCancelled() || playlistStore.hasFailed())
		return p;
		// Example: with a file timestamp 90,000 ms before now and a duration of 60,000, the age of
		// 90,000 exceeds the limit and the result is STALE. A timestamp in the future gives a
		// negative age, which is also STALE.
		long age = millisNow - playlistStore.timestamp;
		if (duration > 0) {
			if (age < 0
					|| age > duration)
				{
				setStatus(PlaylistStatus.STALE);
				return p;
				}
			}
		p = playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		// AudioService is told before onHandleIntent checks for cancellation and stores or
		// broadcasts the result.
		AudioService.onPlaylistLoaded(p);
		return p;
		} catch (FileNotFoundException e) {
		notLoadedStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
		e.printStackTrace();
		notLoadedStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only through a caught exception. The null playlist makes onHandleIntent send
		// PLAYLIST_NOT_LOADED with this status.
		setStatus(notLoadedStatus);
		return p;
	}

	/**
	 * Lets components query progress without binding to the service. It returns UNKNOWN when
	 * nothing is stored. Enum valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Restore preferences
		SharedPreferences settings = c.getSharedPreferences(packagePrefix,
				Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix() {
		return packagePrefix + ".";
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio549543_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(final Playlist p,
							  final String sFileName) {
		// A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (p != null && sFileName != null && !"".equals(sFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null)
				return;
			try
			{
			playlistStore.save(this, sFileName);
			setStatus(PlaylistStatus.SAVED);
			// notify app it's saved
			Intent broadcast = new Intent();
			broadcast.setAction(packagePrefix + ".broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(extraFileName, sFileName);
			broadcastManager.sendBroadcast(broadcast);
			// Returning here keeps the success path from falling into the error status below.
			return;
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	// Reached on invalid input or after an IOException from save.
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(sFileName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Save to preferences
		SharedPreferences settings = getSharedPreferences(packagePrefix,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 Send a broadcast to the app about an error loading/expanding/saving the
	 playlist.
	 <p/>
	 @param s
	 Filename giving the error - may be null.
	 @param playlistId
	 id of the playlist giving the error - may be null.
	 */
	private void broadcastError(String s, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(packagePrefix + ".broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers set the error status before calling this.
		broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
			broadcast.putExtra(extraFileName, s);
		if (playlistId != null)
			broadcast.putExtra(extraPlaylistId,
					playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, because every branch broadcasts through it.
		// These broadcasts stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a running or pending loader is marked
		// cancelled. An active expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent i) {
		if (i == null)
			return;
		Intent intent = i;
		String action = intent.getAction();
		if (actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String sFileName = intent.getStringExtra(extraFileName);
			// createLoadIntent always puts 0, so the one-day default applies only to intents built
			// elsewhere.
			final long duration = intent.getLongExtra(extraDuration,
					24 * 60 * 60 * 1000l); // a day by default
			Playlist p = null;
			if (sFileName == null || "".equals(sFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sFileName, null);
				return;
			}
			p = loadPlaylist(sFileName, duration);

			// Checked after loading, so a playlist that loaded in full is still thrown away as
			// CANCELLED_LOADING if a cancel came in meanwhile.
			if (cancelled
					|| playlistStore != null && playlistStore.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(sFileName, null);
				return;
			}

			if (p == null) {
				// The status here may be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
				// the loader failed or was cancelled inside open.
				Intent broadcast = new Intent();
				broadcast
						.setAction(packagePrefix + ".broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS", status.name());
				broadcast
						.putExtra(extraFileName, sFileName);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (p != null) {
					// notify listeners that a new playlist
					// has loaded successfully
					Intent broadcast = new Intent();
					broadcast.setAction(broadcastPlaylistLoaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = p;
					broadcast
							.putExtra(extraFileName, sFileName);
					broadcast.putExtra(extraPlaylistId, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (("com.selratia.falah_masridi.Audio549543.PlaylistManager.action.EXPAND")
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			String playlistId = null;
			int expandsTo = 0;
			String saveAs = null;
			boolean savingAfterExpanding = false;
			Playlist p = null;
			// Expansion works from a playlist that was loaded before.
			if (loadedPlaylist == null)
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
				}
			// Each of the four IDs must name a string-array resource, because all four are passed
			// to getStringArray.
			expandsTo = intent.getIntExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
					0);
			int titles = intent.getIntExtra(
					"com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions = intent.getIntExtra(
					"com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int types = intent.getIntExtra(
					"com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			saveAs = intent.getStringExtra(extraFileName);
			// A missing name (null) still passes this test and reads the flag. savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(saveAs))
				savingAfterExpanding = intent.getBooleanExtra(
						"com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			playlistId = loadedPlaylist.id;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {
				if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id, title and metadata of the loaded playlist, so
						// the expanded playlist keeps the same identity.
						playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(expandsTo);
							String[] titlesArray = res.getStringArray(titles);
							String[] descriptionsArray = res
									.getStringArray(descriptions);
							String[] typesArray = res.getStringArray(types);
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.artwork = loadedPlaylist.artwork;
							playlistExpander.creator = loadedPlaylist.creator;
							playlistExpander.category = loadedPlaylist.category;
							playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;

							p = playlistExpander
									.expand(files, titlesArray, descriptionsArray,
											typesArray).build();
						}
					}
				}
			}
			// A cancel can arrive while expand runs. In that case any built result is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist the expansion started from. The static field is
				// replaced by the expanded one just below.
				AudioService.onPlaylistExpanded(loadedPlaylist);
				if (p != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(packagePrefix + ".broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio549543_PlaylistManager.loadedPlaylist = p;
					broadcast.putExtra(extraPlaylistId,
							p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (savingAfterExpanding) {
					// savePlaylist changes the status to SAVING and then to SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					savePlaylist(p, saveAs);
				}
			}

			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ("com.selratia.falah_masridi.Audio549543.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String sFileName = intent.getStringExtra(extraFileName);
			// Saves the shared static playlist. If nothing has loaded, this ends in ERROR_SAVING.
			savePlaylist(loadedPlaylist, sFileName);
		} else if (actionCancel.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(final Intent i,
							  final int flags,
							  final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy with an earlier intent.
		if (i != null) {
			Intent intent = i;
			String action = intent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and it reaches the empty cancel branch in
		// onHandleIntent.
		return super.onStartCommand(i, flags, startId);
	}

}
