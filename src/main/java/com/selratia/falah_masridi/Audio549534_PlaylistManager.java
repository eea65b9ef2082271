/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every phase is recorded through
 * setStatus in both a field and shared preferences, so other components can poll it with
 * readStatus and its helpers. The playlist in use is held in a static field: a load sets it, an
 * expand replaces it with the expanded copy, and a save writes it out. Cancellation arrives on the
 * main thread through onStartCommand or onDestroy and is seen by the worker through volatile
 * fields.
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

public class Audio549534_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX = "com.selratia.falah_masridi.PlaylistManager";
	private static final String ACTION_PREFIX = "com.selratia.falah_masridi.Audio549534.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.selratia.falah_masridi.Audio549534.PlaylistManager";

	private static final String ACTION_CANCEL = "com.selratia.falah_masridi.Audio549534.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.selratia.falah_masridi.Audio549534.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.falah_masridi.Audio549534.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.falah_masridi.Audio549534.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.ERROR";

	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread during onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the load, expand and save intents, as well as callers outside the service, all
	 * share one in-memory playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audio549534_PlaylistManager()
	{
		super("Audio549534_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving so that a save already in progress is not
		// cancelled by the service shutting down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once; the queued cancel intent is later ignored because
			// onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
				// The default maximum age is one day, 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				boolean loaded = false;
				Playlist pl = null;
				if (filename != null && !"".equals(filename))
				{
					pl = loadPlaylist(filename, maxAgeMillis);
					loaded = pl != null;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check if cancelled; if so, broadcast the error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		        {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
		        }
				else
				{
					if (loaded)
					{
						if (pl != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							i.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
							i.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", pl.id);
							localBroadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure to receivers, such as STALE or NOT_FOUND
						// as set by loadPlaylist.
						i.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
						i.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(i);
					}						
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = pl.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
					// Saving after expansion happens only when it is requested and the filename is
					// not empty.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it while expand is running.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);

							if (expander != null)
							{				
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								expander.description = pl.description;
								expander.artwork = pl.artwork;
								expander.creator = pl.creator;
								expander.category = pl.category;
								expander.ownerClassName = pl.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// an error even if it produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified with the unexpanded playlist, before
						// currentPlaylist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(pl);

						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(i);
						}
							
						// The save runs on this same worker call, after the expanded broadcast, so
						// receivers can see EXPANDED before SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saving the playlist currently held in memory
				setStatus(PlaylistStatus.SAVING);
				// The saved playlist is whatever is in memory at the time; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME"));
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, an empty filename and an IOException all fall through to the
		// ERROR_SAVING path at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field, which is why onDestroy checks for SAVING
			// before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{			
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long times = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// The age is the time from the file's timestamp to just before opening; a
					// negative age, meaning a timestamp in the future, counts as stale.
					long ms = times - loader.timestamp;
					// A maximum of 0 or less turns off the age check; otherwise, with the one-day
					// default, a file saved 3,600,000 ms earlier counts as FRESH.
					if ((maxAgeMillis <= 0) || (ms >= 0 && ms <= maxAgeMillis))
					{
						Playlist pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
						return pl;
					}
				
					// A stale file is still read but is not turned into a playlist, so the caller
					// broadcasts PLAYLIST_NOT_LOADED with STALE.
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{		
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
		// STATUS is always included, while the filename and playlist id are added only when known,
		// so receivers must allow for either being missing.
		if (filename != null)
			i.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);

		if (playlistId != null)
			i.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);

		localBroadcastManager.sendBroadcast(i);		
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio549534_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// A maximum age of 0 disables the freshness check, so a file at any age is loaded.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio549534_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
		i.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
