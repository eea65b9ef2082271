/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A static field holds the loaded or expanded
 * playlist and is shared by every instance; expand and save both read it. The current phase goes
 * into a volatile field and also into private SharedPreferences, so the static helpers can query
 * it from any context. Loading rejects files older than a maximum age. Expanding builds a new
 * playlist from the current one plus four string-array resources and can then save it. A cancel
 * intent is handled in onStartCommand, which flags the loader and expander so that the running job
 * stops.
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

public class Audio549547_PlaylistManager extends IntentService {

	// Actions:
	private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549547.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549547.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549547.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549547.PlaylistManager.action.CANCEL";
	
	/**
	 * Every ACTION_ and BROADCAST_ constant here begins with this prefix, so receivers can match
	 * on it. The EXTRA_ keys and the preferences name do not begin with it.
	 */
	public static String getActionPrefix() {
		return "com.selratia.falah_masridi.Audio549547.PlaylistManager.";
	}

	// Filename for intent extras:
	private static final String EXTRA_FILENAME = "com.selratia.falah_masridi.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
	 * which failure occurred.
	 */
	private static final String EXTRA_STATUS = "com.selratia.falah_masridi.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.ERROR";
	
	private static final String SHARED_PREFERENCES_NAME = "com.selratia.falah_masridi.Audio549547.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set only from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile. Nothing resets it, so every later load or expand in the same instance takes its
	 * cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The main thread uses these in onStartCommand and onDestroy while the worker thread drives
	 * them. Each new load or save replaces loader, so cancellation always reaches the most recent
	 * job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it returns the last name
	 * stored by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status is written to the field and to preferences together. commit() writes
	 * synchronously, so readStatus sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status name so the cause can be told apart. Filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. If this extra were missing,
	 * onHandleIntent would use one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549547_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static long SECONDS_PER_HOUR = 60*60;
	private static long SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
	
	/**
	 * 3600 × 24 × 1000 = 86,400,000 ms, the default max age for loads.
	 */
	private static long MILLISECONDS_PER_DAY = SECONDS_PER_DAY * 1000;
	
	public Audio549547_PlaylistManager() {
		super("Audio549547_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, when it is
	 * missing, or on an I/O error. Stale, missing and I/O cases set their own status; for cancel
	 * or failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{	
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) { 
				
				long current_timemillis = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					
					return result;
					
				} else {
					
					// Age is measured from the clock reading taken just before the file was
					// opened.
					long age_millisecs = current_timemillis - loader.timestamp;
										
					if (maxAgeMillisecs <= 0) { 
					
						// Ignore age (max age is infinite):
						
					} else {
						
						// A timestamp in the future gives a negative age and also counts as stale.
						// Example: with a max age of 86,400,000 and a file written 25 hours ago,
						// the age is 90,000,000, which is greater, so the result is STALE and
						// null.
						if (age_millisecs < 0 || age_millisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					
					result = loader.createPlaylist(this);
			
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified here; onHandleIntent stores the result in
					// currentPlaylist afterwards.
					AudioService.onPlaylistLoaded(result);
					return result;
				}	
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;	
	}

	/**
	 * A null playlist or an empty or null filename skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast. An IOException also falls through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see that a save is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				// Returning here is what keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left running so the write is not cut off. A running or
		// pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one queued intent at a time.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// When the extra is missing, the maximum age defaults to one day.
			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
			
			if (filename != null && !"".equals(filename)) {
				
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				
				// Cancellation takes priority: even if a playlist came back, it is reported as
				// CANCELLED_LOADING and never stored.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					// The status extra tells receivers why no playlist was produced, for example
					// STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast_intent);
						
					} else if (playlist != null) { 
						
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcast_intent);
					}			
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		 
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion works from a snapshot of the shared playlist, and there is nothing to
			// expand when no load has happened yet.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = null;
			if (oldPlaylist != null)
				playlistId = oldPlaylist.id;
			
			// Each resource id defaults to 0 when the extra is missing.
			int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string blocks saving here. A null filename still passes this check,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			
			// A cancel that arrived before this point stops the job before any resources are read.
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (oldPlaylist==null ? null : oldPlaylist.id));
				
				return;
			} else {
				
				if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {						
						String [] files = null; 
						String [] titles = null;
						String [] descriptions = null;
						String [] track_types = null;
						
						builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (builder != null) {
						
							files = resources.getStringArray(files_resId);
							titles = resources.getStringArray(titles_resId);
							descriptions = resources.getStringArray(descriptions_resId);
							track_types = resources.getStringArray(track_types_resId);
							
							// The new playlist keeps the old playlist's id, title and metadata;
							// only the tracks come from the four arrays.
							builder.description = oldPlaylist.description;
							builder.creator = oldPlaylist.creator;
							builder.artwork = oldPlaylist.artwork;
							builder.category = oldPlaylist.category;
							builder.ownerClassName = oldPlaylist.ownerClassName;
							
							playlist = builder.
									expand(files, titles, descriptions, track_types).
									build();	
						}
					}
				}
			}
			
			// A cancel that arrives during expand() is detected here, after the builder returns.
			if (builder != null && builder.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else {
				
				if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; currentPlaylist is
					// replaced just below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (playlist != null) {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcast_intent);
					}
					
					// Saving runs after the expanded broadcast, so a save failure produces a
					// separate error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
			// playlist.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		}  else {
			
			// The cancel intent still reaches this queue after onStartCommand has handled it; here
			// it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   	// This runs on the main thread before the intent is queued, so a cancel reaches the job in
	   	// progress instead of waiting behind it.
	   	if (intent != null) {
	   		final String action = intent.getAction();
	   		if (ACTION_CANCEL.equals(action)) {
	   			cancelled = true;
	   			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   			if (builder != null) builder.cancel();
	   			// Stopping the service leads to onDestroy, which cancels again whatever is still
	   			// running or pending.
	   			this.stopSelf();
	   		}
	   	}
	    return super.onStartCommand(intent, flags, startId);
	}

}
