/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in shared preferences, so the static helpers can read it without a running instance.
 * Loading and expanding replace the static currentPlaylist, which expand and save then read. A
 * playlist must therefore be loaded, or set with setCurrentPlaylist, before either of those is
 * sent. Cancel intents are acted on in onStartCommand on the main thread, which marks the live
 * loader and expander cancelled while the worker is still busy.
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

public class Audio549537_PlaylistManager extends IntentService
{
	/**
	 * Actions are this prefix plus "action." and a name, and broadcasts are the same prefix plus
	 * "broadcast." and a name, so receivers must filter on the full strings.
	 */
	private static final String ACTION_PREFIX = "com.selratia.falah_masridi.Audio549537" + ".PlaylistManager.";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys; FILENAME is read from request intents and echoed in the broadcasts sent back.
	 */
	private static final String FILENAME = "com.selratia.falah_masridi" + ".PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE = "com.selratia.falah_masridi" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RESID = "com.selratia.falah_masridi" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESID = "com.selratia.falah_masridi" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID = "com.selratia.falah_masridi" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID = "com.selratia.falah_masridi" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_AND_SAVE = "com.selratia.falah_masridi" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String PLAYLIST_ID = "com.selratia.falah_masridi" + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.selratia.falah_masridi" + ".PlaylistManager.extra.STATUS";
	
	/**
	 * Preference file that holds the last status under P_STATUS; it outlives the service, so
	 * getStatus works from any context.
	 */
	private static final String SHARED_PREFS = "com.selratia.falah_masridi.Audio549537" + ".PlaylistManager";
    private static final String P_STATUS = "STATUS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used when a load intent carries
     * no MAX_AGE extra.
     */
    private static final long defaultMaxAge = 24 * 60 * 60 * 1000;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, in onStartCommand; once it is set, every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcasts;

    public Audio549537_PlaylistManager()
    {
        super("Audio549537_PlaylistManager");
    }

    /**
     * MAX_AGE 0 turns off the age check in loadPlaylist, so the saved playlist is used however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio549537_PlaylistManager.class);
    	intent.putExtra(FILENAME, filename);
    	intent.putExtra(MAX_AGE, 0L);
    	return intent;
    }
   
    // Utility methods
    
	public static String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age check
	 * passes; otherwise it returns null and leaves the reason in status. Example: with maxAge
	 * 86,400,000 and a timestamp 30 hours before startTime, age is 108,000,000, so status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{    
		loader = new Playlist.PlaylistLoader();

		Playlist result = null;
		
		if (loader != null)
		{
			try
			{
                // Taken before open, so the age is measured from the moment the load began rather
                // than after a slow read.
                final long startTime = System.currentTimeMillis();
				loader.open(this, filename);

				// Don't do anything if the loader was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
                    // A negative age means the stored timestamp is later than startTime; when
                    // maxAge is positive, that case is also treated as stale.
                    final long age = startTime - loader.timestamp;
					// A playlist older than maxAge is stale and is not returned
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(result);
                    }
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, which lets
				// PLAYLIST_NOT_LOADED receivers tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call made by any instance;
	 * with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(P_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(P_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio549537_PlaylistManager.currentPlaylist = playlist;
	}
	
    /**
     * Saves through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an ERROR broadcast. The new loader replaces the field, so a cancel that
     * arrives during the save marks this loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
	        setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
	            try
	            {
	            	loader.save(this, filename);
	            	
					saved = true;
		            setStatus(PlaylistStatus.SAVED);

					// Broadcast that we've saved the playlist
					final Intent event = new Intent();
					event.setAction(PLAYLIST_SAVED);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					event.putExtra(FILENAME, filename);
					
	    			localBroadcasts.sendBroadcast(event);
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            }
            }	
        }
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status in step with the persisted one; commit writes synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;	
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
            	edit.putString(P_STATUS, newStatus.name());
            	edit.commit();
            }
		}
	}
	
	/**
	 * Sends the current status name, which is why every caller sets the failure status first;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void sendError(String filename, String playlistID)
	{
		// Broadcast that there has been an error
		final Intent event = new Intent();
		event.setAction(ERROR);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(STATUS, status.name());
		if (filename != null) event.putExtra(FILENAME, filename);
		if (playlistID != null) event.putExtra(PLAYLIST_ID, playlistID);
		
		localBroadcasts.sendBroadcast(event);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they answer for whichever instance last wrote it.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);		
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this manager, and intents are only handled after onCreate
        // has run.
        localBroadcasts = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish: the loader is only marked cancelled when status is not
     * SAVING, while a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
    	// Cancel any ongoing loads or expands
    	if (status != PlaylistStatus.SAVING)
    	{
    		if ((loader != null) && (loader.isPending() || loader.isRunning()))
	    	{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {        	
	        	// Stored before the filename check, so isLoadingOrExpanding reports true from here
	        	// on.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(FILENAME);    
			    // An intent without MAX_AGE gets the one-day default; createLoadIntent supplies 0.
			    final long maxAge = intent.getLongExtra(MAX_AGE, defaultMaxAge);    
	        	
			    if ((filename != null) && !"".equals(filename))
			    {
			    	// A max age of 0 means the saved version is used regardless of its age
			        final Playlist playlist = loadPlaylist(filename, maxAge);
			        
			        // Cancellation is checked first, so even a playlist that did load is dropped
			        // and reported as CANCELLED_LOADING.
			        if (cancelled || ((loader != null) && loader.isCancelled())
			        		|| ((expander != null) && expander.isCancelled()))
			        {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	sendError(filename, null);
			        }
			        // Has the playlist successfully loaded?
			        else if (playlist != null)
			        {			        
			            // Broadcast the fact that we've loaded a playlist
			            if (playlist != null)
			            {
							final Intent event = new Intent();
							event.setAction(PLAYLIST_LOADED);
							event.addCategory(Intent.CATEGORY_DEFAULT);
		
							// currentPlaylist is replaced only on success, so a failed load leaves
							// the previous playlist in place for expand and save.
							currentPlaylist = playlist;
							
							event.putExtra(FILENAME, filename);
							event.putExtra(PLAYLIST_ID, playlist.id);
		        				
		    				localBroadcasts.sendBroadcast(event);
			            }
			        }
			        else
			        {
						final Intent event = new Intent();
						event.setAction(PLAYLIST_NOT_LOADED);
						event.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason recorded during loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						event.putExtra(STATUS, status.name());
						event.putExtra(FILENAME, filename);
		
	    				localBroadcasts.sendBroadcast(event);
			        }
			    }
			    else
			    {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	sendError(filename, null);
			    }
	        }
			else if (ACTION_EXPAND.equals(action))
			{
	        	// Expands the current playlist from four string-array resource ids carried in the
	        	// intent, then saves it if that was asked for.
	        	setStatus(PlaylistStatus.EXPANDING);

	    	    final Playlist playlist = currentPlaylist;
	    	    Playlist expanded = null;
        		
				if (playlist != null)
				{
                    final String playlistID = playlist.id;
	    	    	Resources resources = null;
	    	    	
	    	    	final boolean save_after_expanding;
                    
	    	    	final int files;
	                final int titles, descriptions;
	                final int track_types;
	    	    	String filename = "";
	    	    	
	    	    	// Get all the resource ids we need
	    	    	{
		    	    	files = intent.getIntExtra(FILES_RESID, 0);
		                titles = intent.getIntExtra(TITLES_RESID, 0);
		                descriptions = intent.getIntExtra(DESCRIPTIONS_RESID, 0);
		                track_types = intent.getIntExtra(TRACK_TYPES_RESID, 0);
		                filename = intent.getStringExtra(FILENAME);
		                
		                // Saving after expansion needs EXPAND_AND_SAVE set to true and a filename
		                // other than the empty string.
		                save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXPAND_AND_SAVE, false);
	    	    	}
	    	    	
	    	    	// A cancel seen before the work starts returns straight away with
	    	    	// CANCELLED_EXPANDING.
	    	    	if (cancelled)
	    	    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
	    	    	}
	    	    	else if (playlist != null)
	    	    	{  
			    		resources = getResources();
			    	
		    	    	if (resources != null)
		    	    	{
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		
		                    if (expander != null)
		                    {
		                        // Each array is looked up by the id given in the intent, and
		                        // expand receives them in the order files, titles, descriptions,
		                        // track types.
		                        final String files2[] = resources.getStringArray(files);
		                        final String titles2[] = resources.getStringArray(titles);
		                        final String descriptions2[] = resources.getStringArray(descriptions);
		                        final String track_types2[] = resources.getStringArray(track_types);
		    	            		            	
		    	            	// The expanded playlist takes its description, category, creator
		    	            	// and artwork from the current playlist.
		    	            	expander.description = playlist.description;
		    	            	
		    	            	expander.category = playlist.category;
		    	            	expander.ownerClassName = playlist.ownerClassName;
		    	            	
                                expander.creator = playlist.creator;
		    	            	
		                        expander.artwork = playlist.artwork;
		                        expanded = expander.expand(files2, titles2, descriptions2, track_types2).build();
		                    }
		    	    	}
	    	    	}
	    	    	
			    	// Checked before the result, so a cancel that lands during expand is reported
			    	// as cancelled even if a playlist was built.
			    	if ((expander != null) && expander.isCancelled())
			    	{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	sendError(null, playlistID);
			    	}
					// The playlist expanded successfully
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
			            // Broadcast the fact that we've expanded a playlist
			            if (expanded != null)
			            {
							final Intent event = new Intent();
							event.setAction(PLAYLIST_EXPANDED);
							event.addCategory(Intent.CATEGORY_DEFAULT);
		
							// The expanded playlist replaces currentPlaylist, so a later
							// ACTION_SAVE writes the expanded form.
							currentPlaylist = expanded;
							
							event.putExtra(PLAYLIST_ID, expanded.id);
		        				
		    				localBroadcasts.sendBroadcast(event);
			            }
			            
			            if (save_after_expanding)
			            {
			            	// The EXPANDED broadcast has already been sent; the save then sends
			            	// its own PLAYLIST_SAVED or ERROR broadcast.
			            	savePlaylist(expanded, filename);
			            }
					}
					else
					{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	sendError(null, playlistID);
					}
				}
				else
				{
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
	        	// SAVING is set here and again inside savePlaylist; with no current playlist the
	        	// save ends in ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// We're handling this in onStartCommand so we can do something before the activity goes down
			}        
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        if (intent != null)
        {
	        final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander during a long load or expand instead of waiting its
			// turn.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running expander.
				stopSelf();
			}
        }
    	
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startid);
    }
}
