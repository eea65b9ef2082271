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

/*
 * Service for loading, saving and expanding playlists in the background, and for cancelling such operations.
 */

public class Audio549638_PlaylistManager extends IntentService {
	
 	
	/**
	 * Mirrors the value last persisted by setStatus. broadcastError and the NOT_LOADED broadcast
	 * send this field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	private volatile boolean cancelled; //signals if loading/expanding are to be cancelled and operations stopped altogether
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers in the
	 * same process.
	 */
	private static Playlist currentPlaylist = null;
 
 	
	private final static String CLASS_SHORT_NAME = "PlaylistManager";
	/**
	 * Also names the SharedPreferences file holding the status. Changing it loses the status
	 * stored under the old name.
	 */
	final static String CLASS_FULL_NAME = "com.selratia.falah_masridi.Audio549638." + CLASS_SHORT_NAME;
	final public static String ACTION_PREFIX = CLASS_FULL_NAME + ".";
	private final static String EXTRA_PREFIX = "com.selratia.falah_masridi." + CLASS_SHORT_NAME + ".";

	
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
			 
    
    /* BROADCAST message values below are used to communicate playlist-related events (e.g. loaded, saved, expanded etc.) by the PlaylistManager service to its clients */
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";    
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";    
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";    
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /* EXTRA keys below are used for extra data passed with the intents sent to and by the PlaylistManager service */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //int containing the resource ID of a string-array, passed with ACTION_EXPAND
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //int containing the resource ID of a string-array, passed with ACTION_EXPAND
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //int containing the resource ID of a string-array, passed with ACTION_EXPAND
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //int containing the resource ID of a string-array, passed with ACTION_EXPAND
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //filename (including path to it if needed) of the playlist to be loaded or saved, or that has been loaded or saved
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //maximum age of file to be loaded (by default, 1 day in millisecs)
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //playlist ID                
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //boolean to determine whether the playlist currently in memory should be saved after its expansion or not 
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //current status of playlist in memory, sent with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	
	
   public Audio549638_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio549638_PlaylistManager");
	}


	/*
	 * Creates an intent that makes the service load the playlist from the given file, regardless of the file's age.
	 */
   static Intent loadIntent(Context c, String loadFileName) {
	   Intent i = new Intent(ACTION_LOAD, null, c, Audio549638_PlaylistManager.class);
	   i.putExtra(EXTRA_FILENAME, loadFileName);
	   // A max age of 0 turns the age check off, because loadPlaylist only applies it when the
	   // value is positive.
	   i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	   
	   return i;
   }
   
   
   /*
    * Loads the playlist from the given file. Returns null if the file is not found or cannot be read, if loading was cancelled or stopped,
    * or if the file is older than maxFileAgeMillisecs (when that is positive). 
    */
   private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
	   Playlist playlist = null;

	   loader = null;
	   loader = new Playlist.PlaylistLoader(); 
	   
	   if (loader != null) {
		   try {
			   // Taken before reading, so time spent in read() does not add to the file's age.
			   long timeBefore = System.currentTimeMillis();
			   loader.open(this, filename); //if the file is not readable (i.e. corrupt) or unavailable, the functions throw IOException and FileNotFoundException respectively. 
			   if (loader.isCancelled() || loader.hasFailed()) { //loading has been cancelled or has failed
				   // Returns with the status still LOADING. The caller tells cancellation apart
				   // from failure.
				   return playlist;
			   }
			   long fileAge = timeBefore - loader.timestamp;
			   // A timestamp in the future also counts as stale. With the default 86,400,000 ms, a
			   // file stamped 90,000,000 ms before timeBefore is skipped.
			   if ((maxFileAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxFileAgeMillisecs))) { //skip file if it is too old
				   setStatus(PlaylistStatus.STALE);
				   playlist = null;

				   return playlist;
			   }
			 
			   playlist = loader.createPlaylist(this);
			   setStatus(PlaylistStatus.FRESH);
			   
			   AudioService.onPlaylistLoaded(playlist);
		   }
		   catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
		   }
		   catch (IOException ioe) {
			    ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
		   }
	   }

	   return playlist;
   }
   
   
   static PlaylistStatus readStatus(ContextWrapper activity) {
	   PlaylistStatus result = PlaylistStatus.UNKNOWN;
	 
	   SharedPreferences sp = activity.getSharedPreferences(CLASS_FULL_NAME, MODE_PRIVATE);
	   if (sp != null) {
		   if (sp.contains("STATUS")) {
			   // valueOf throws if the stored string is not a constant name. Renaming a
			   // PlaylistStatus constant makes earlier stored values unreadable.
			   result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		   }
	   }
    
	   return result;
   }
   
   
   public static String getActionPrefix() {
	   return ACTION_PREFIX;
   }
	
   
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

   
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status;
		status = readStatus(activity);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status;
		status = readStatus(activity);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status;
		status = readStatus(activity);

		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}	
	
	
	private void savePlaylist(Playlist p, String filename) {
		boolean error = false;
		
		// An empty or null filename, or no playlist, sets ERROR_SAVING without touching any file.
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = null;
			// Writing goes through the loader, so onStartCommand and onDestroy can reach a running
			// save through this field.
			loader = new Playlist.PlaylistLoader(p); 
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
				
				broadcaster.sendBroadcast(intent); 
		
				return;
			}
			catch (IOException ioe) {			
				ioe.printStackTrace();
				error = true;
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// The filename may be null here. broadcastError then leaves EXTRA_FILENAME out.
			broadcastError(filename, null);
		}			
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(CLASS_FULL_NAME, MODE_PRIVATE);
		if (sp != null) {		
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {	  	  	   
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}
	
	
	/*
	 * A BROADCAST_ERROR indicates that a playlist-based operation (e.g. loading, saving, expanding etc.) has failed or has been cancelled.
	 * It carries the current status and, if given, the filename and the playlist ID.  
	 */
	private void broadcastError(String s, String plID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (s != null) {
			intent.putExtra(EXTRA_FILENAME, s);
		}
		if (plID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plID);
		}
		
		broadcaster.sendBroadcast(intent); 
	}
     
	  
    @ Override
    public void onCreate() { 
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	
	@ Override
	public void onDestroy() {
	   	// The loader is left alone while saving, so an in-progress write is not cancelled.
	   	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
		   	if (loader.isRunning() || loader.isPending()) { //cancel a running loader, unless a playlist is being saved
			   	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		   	}
    	}
    	
	   	if (expander != null) {
			if (expander.isRunning() || expander.isPending()) { //cancel a running expansion
				expander.cancel();
			}
    	}
	   	
	   	super.onDestroy();
	}
	
     
	@ Override
   protected void onHandleIntent(Intent intent) {      
       if (intent != null) {
      	 final String action = intent.getAction();
      	 int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0; //resource IDs of string-arrays containing files, titles, descriptions and track types respectively
      	 boolean saveAfterExpansion = false;
      	 String filename = null;

      	 if (ACTION_LOAD.equals(action)) {
      		 setStatus(PlaylistStatus.LOADING);
      		 
      		 filename = intent.getStringExtra(EXTRA_FILENAME);
      		 // Used when the extra is absent: 1000*60*60*24 = 86,400,000 ms.
      		 long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000*60*60*24); //default 1 day (in milliseconds)
  		       
      		 if ((filename == null) || ("".equals(filename))) {
      			    setStatus(PlaylistStatus.ERROR_LOADING);
      			    broadcastError(filename,null);
      			    
      			    return;
      		 }
       	     else {	      		  
      			    Playlist p = loadPlaylist(filename, maxFileAgeMillisecs);
      		  		   
            		// Checked before the result, so a cancel always wins over a playlist that
            		// loaded anyway.
            		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { //loading has been cancelled
      		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
      		    		broadcastError(filename, null);
      		  				   
       		    		return;
            		}

            		if (p != null) {
      	   			 if (p != null) {
      	   				Intent i = new Intent();
      	   				i.setAction(BROADCAST_PLAYLIST_LOADED);
      	   				i.addCategory(Intent.CATEGORY_DEFAULT);
         	   		  	// Set before broadcasting, so a receiver calling getCurrentPlaylist gets
         	   		  	// the new playlist.
         	   		  	setCurrentPlaylist(p);     
         	   		  	i.putExtra(EXTRA_FILENAME, filename); //this field would indicate to the receiver the filename of the newly-loaded playlist. 
         	   		  	i.putExtra(EXTRA_PLAYLIST_ID, p.id);       	   		  
      	   				broadcaster.sendBroadcast(i);
      	   			 }     	   		 
      	   			 
      	   			 return;
                 }
                 else {
                	 	Intent intent2 = new Intent();
                	    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                	    // LOADING when loading stopped without a cancel.
                	    intent2.putExtra(EXTRA_STATUS, status.name());
                	    intent2.putExtra(EXTRA_FILENAME, filename);
	   		  				 
                	    broadcaster.sendBroadcast(intent2);
                	    
	   		  				return;
                }
      		 }
       	 }
       	 else if (ACTION_EXPAND.equals(action)) {
    		 setStatus(PlaylistStatus.EXPANDING);  
    		 
    		 Playlist p = getCurrentPlaylist();
    		 if (p != null) { 
    			 String pID = p.id;
    			 
    			 // The four IDs default to 0. getStringArray throws Resources.NotFoundException
    			 // for an ID that is not a string-array, so the caller must pass all four.
    			 filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
     	 	      titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
     	 	      descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     	 	     trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     	 	     filename = intent.getStringExtra(EXTRA_FILENAME);
     	 	     // A missing filename (null) passes this test. savePlaylist then rejects it and
     	 	     // reports ERROR_SAVING.
     	 	     saveAfterExpansion = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     	 	     Playlist pl = null;
     	 	 
    			 if (cancelled) { //expansion has been cancelled
    				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	  		    	broadcastError(null, p.id);
               		    	 	  		    	 	  		    	 
                    	  pl = null;
                    	  return;
    			 }
    			 else if (p != null) {
    				 Resources r = getResources();
    				 
    				 if (r != null) {
    					 expander = null;
    		        	 expander = new Playlist.PlaylistExpander(p.id, p.title);
    				 
    		        	 if (expander != null) {
        		        	final String[] FILES = r.getStringArray(filesId);
        		    	 	final String[] TITLES = r.getStringArray(titlesId);
        		    	 	final String[] DESCRIPTIONS = r.getStringArray(descriptionsId);
        		    	 	final String[] TRACK_TYPES = r.getStringArray(trackTypesId);

        		    	 	/*
        		    	 	 * The expanded playlist keeps some of the original playlist's parameters.
        		    	 	 */        		    	 	
                	 		expander.description = p.description; 
        		        	expander.artwork = p.artwork;
        		        	expander.creator = p.creator; 
        		        	expander.category = p.category;
        		        	expander.ownerClassName = p.ownerClassName;
                		
                	 		pl = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();    	
                		}
    				}
    			 }	

        	 	 // A cancel arriving during expand() is caught here even though the cancelled flag
        	 	 // was false when expansion began.
        	 	 if (expander != null) {
        	 		 if (expander.isCancelled()) { //expansion has been cancelled
        	 			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		  		    broadcastError(null, pID);
    	  		    	 	  		    	 	   
                         	return; 
        	        	}
        	 	 }
                    	 	  
        		 if (pl != null) {		 
        			 setStatus(PlaylistStatus.EXPANDED);
        			 
        			 AudioService.onPlaylistExpanded(p);
        			 
        			 /*
        			  * Broadcast the result
        			  */
        			 if (pl != null) {
        				Intent i = new Intent();
        				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				// Replaced before the broadcast so receivers read the expanded playlist.
        				setCurrentPlaylist(pl);
      	   		  	    i.putExtra(EXTRA_PLAYLIST_ID, pl.id);

        				broadcaster.sendBroadcast(i);
        			 }
        			 
        			 if (saveAfterExpansion) {        				
        				 // Runs after the EXPANDED broadcast, so clients hear of the expansion
        				 // before any save outcome.
        				 savePlaylist(pl, filename);
        			 }
        	     }
        		 else {
        			 	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			 	broadcastError(null, pID);
        		 }
    		 }	
    		 else {
    			 	setStatus(PlaylistStatus.ERROR_EXPANDING);  
    			 	broadcastError(null, null);
    		 }
    	 }
       	 else if (ACTION_SAVE.equals(action)) {
    		 setStatus(PlaylistStatus.SAVING);  	
    		 
    		 Playlist p = getCurrentPlaylist();
       		 filename = intent.getStringExtra(EXTRA_FILENAME);
       		 savePlaylist(p, filename);    		 
    	 }
       	 else if (ACTION_CANCEL.equals(action)) {
       		 //cancelling is handled in onStartCommand()
           }
       }
   }   
	
 
	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent works through
	 * queued intents one at a time on a worker thread. A CANCEL handled in onHandleIntent would
	 * only run after the operation it should stop had finished.
	 */
	@ Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The worker thread reads these flags while this method writes them, which is why
				// the fields are volatile.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop once the cancelled operation returns. onDestroy then
				// cancels anything still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
