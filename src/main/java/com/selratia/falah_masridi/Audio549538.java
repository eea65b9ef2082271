/*
 * Runs a playlist screen that lists audio tracks and drives a separately bound audio player
 * service and a download cache service. onCreate either builds the playlist straight from resource
 * arrays or asks a playlist manager service to load or expand it. Those results come back as local
 * broadcasts, which swap in the new playlist and hand it to the player. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * player state is only read while the screen is started. Taps and context menu picks become
 * intents or calls to the player or cache service, while a background task reconciles cache
 * records with files on disk and with the current track. Shuffle and repeat modes persist in
 * shared preferences and are copied onto both the screen's and the service's playlist.
 */
package com.selratia.falah_masridi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's row click and context menu listener and as the click listener for every
 * transport button, so all row and control events arrive in this one class.
 */
public class Audio549538
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// *************************************
	// Inner classes
	// *************************************

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * The task reconciles each track's cache entry with the file on disk and with what the
		 * player is doing, off the main thread. This reference must be set before execute, as
		 * cacheConnection does, because the task reads the activity's playlist, services and
		 * cachedFileExists through it.
		 */
		Audio549538 activity;

		/**
		 * Returns true when any entry changed, which tells onPostExecute to redraw the list. With
		 * no playlist or no bound cache service nothing is checked and false is returned.
		 */
		@Override
		protected final Boolean doInBackground (Object ... params)
		{
			boolean updated = false;
			// Read once, so the walk keeps one playlist and player even if the activity swaps them.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.cacheService != null)
			{
				// Both network rules are read once per run, so a connectivity change during the
				// walk only takes effect on the next sync.
				boolean loadCached = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					// When the screen's playlist is not the one the player holds, currentItem is
					// the empty item, so no track here counts as current and the playing and
					// paused updates below are skipped.
					boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem == null) continue;
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);
						// Tracks with no cache entry skip this block; only the current-track
						// status update at the end of the loop can touch them.
						if (activity.cacheService.containsItem(uri))
						{
							// The cache contains an entry for this URI
							CacheItem item = activity.cacheService.getCacheItem(uri);
							if (item.cached)
							{
								// An entry marked cached loses the mark when cached files may not
								// be used right now or its file can no longer be found through the
								// cache service.
								if (!(loadCached && activity.cachedFileExists(item.fileName)))
								{
									activity.cacheService.markCached(uri, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download not yet marked cached gets the mark when its
								// file is present and usable; otherwise its state is reset to
								// NONE.
								if (loadCached && activity.cachedFileExists(item.fileName))
								{
									activity.cacheService.markCached(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// The state is taken from the entry fetched at the top of this
							// iteration, before the cached-flag updates above.
							CacheItem.CacheState oldState = item.state;
							// A queued entry has its download requested again only when downloads
							// are allowed and the track is downloadable and not a live stream.
							if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									// Make sure the queued download is still running
									activity.cacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !isCurrentItem))
							{
								// It's not the current track, so this item should be "stopped"
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						if (isPlaylistActive && isCurrentItem)
						{
							// If the audio player is playing this item, its status needs to be "playing" or "pausing", depending on how it's playing
							if (audioService.isPlaying())
							{
								// The current track becomes STREAMING when the service reports
								// streaming and PLAYING otherwise; a player that is neither
								// playing nor paused leaves the status as it is.
								activity.cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else // audioService == null
				{
					// Without a player only the cached-flag and finished-download checks run;
					// queued downloads and playing states are left untouched.
					final int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem == null) continue;
						String uri = audioItem.uri;
						if (activity.cacheService.containsItem(uri))
						{
							// The cache contains an entry for this URI
							CacheItem item = activity.cacheService.getCacheItem(uri);
							if (item.cached)
							{
								// A cached entry whose file is still usable is skipped, so it does
								// not set updated.
								if (loadCached && activity.cachedFileExists(item.fileName)) continue;
								activity.cacheService.markCached(uri, false);
							}
							else
							{
								// Only a finished download needs checking in this branch; every
								// other state is skipped.
								if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (loadCached && activity.cachedFileExists(item.fileName))
								{
									activity.cacheService.markCached(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}

			else if (activity.playlist != null)
			{
				// The cache service isn't bound yet
				AudioCacheService service = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread, which is why the adapter is told to redraw here. A task
		 * cancelled in onStop skips the redraw.
		 */
		@Override
		protected final void onPostExecute (Boolean updated)
		{
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

	}


	// *************************************
	// Private static fields
	// *************************************

	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	// *************************************
	// Private fields
	// *************************************

	private int toolbarColor;

	/**
	 * The next visibility the blink timer gives the current-time label: true makes it visible, and
	 * the value flips on each tick.
	 */
	private boolean blinkOn;

	/**
	 * The running cache sync, kept so onStop can cancel it; a new one is started on each cache
	 * service connection.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 until onCreate reads the theme color; share text passes it when naming the app.
	 */
	int defaultColor = -1;

	/**
	 * Track info dialog contents. They are filled by the lookup callbacks, written into views by
	 * onPrepareDialog and saved across recreation in onSaveInstanceState.
	 */
	int infoScrollY;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * The item whose info is being fetched; set while the progress dialog is up and saved, so a
	 * recreated activity can restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by isNewBadStreamUri to skip a network lookup for a stream page already known to be
	 * bad; volatile, so a read on any thread sees the latest write.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True while the track info dialog is meant to be on screen; saved and restored across
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View infoView;

	/**
	 * The playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by
	 * the service's own instance when the two match.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the playlist can be refreshed from resources, which keeps the refresh item in the
	 * options menu.
	 */
	private boolean needRefresh;
	/**
	 * Set when the spinner must start but the menu, and so refreshItem, does not exist yet;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;

	/**
	 * The permission request waiting for an answer: type is the context menu group 1 to 3 and
	 * index the playlist position, with -1 meaning none is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed in onStart from the stored player preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Colors for the player controls, set by applyToolbarColor; the shuffle and repeat indicators
	 * use inactiveColor when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * One toast reused by showToast for every message.
	 */
	private Toast toast = null;
	/**
	 * The last text passed to setTrackTitle; saved across recreation and compared with the
	 * no-track string to tell whether a real title is showing.
	 */
	private String statusText;

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound once it connects;
	 * checking both keeps onStart from binding twice and lets onStop unbind a bind that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Null until playerConnection connects and again after onDestroy; every use checks for null
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Set by cacheConnection. While it is null, the download and delete menu actions start the
	 * cache service with intents instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	// Set when the cache bind is sent, until onStop unbinds.
	private boolean cacheBindRequested;

	private PendingTask pendingTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity on the main thread, so runnables posted here from lookup callbacks
	 * run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Which context menu entries are offered; each flag is checked again when its entry is picked.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;

	/**
	 * showShare gates the share entry in the row menu, showShareMenu the share action in the
	 * toolbar.
	 */
	private boolean showShare = true;
	private boolean showShareMenu = true;

	/**
	 * True when the track list comes through the playlist manager rather than straight from
	 * resources; it drives loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests. autoPlayTrack comes from the AutoPlayTrack intent extra and wins over
	 * autoPlayFirst; each is consumed by whichever of updateList or playerConnection first finds
	 * both playlist and service present.
	 */
	private boolean autoPlayFirst;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Set when the activity is kept across a configuration change and cleared in onPause.
	 */
	private boolean retained;


	// *************************************
	// Private methods
	// *************************************

	private String buildNowPlayingText (AudioItem item)
	{
		// Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999), and for a
		// web link the URI follows after a space. With no title the URI alone is used, a null item
		// gives an empty string, and every result is wrapped in the listening_to format.
		String s = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;

				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;

				s = item.title; // Title

				// Present parts join with a comma and space in the order album, artist, year, so
				// absent parts leave no stray separators.
				if (hasAlbum || hasArtist || hasYear)
				{
					s += " (";

					if (hasAlbum)
					{
						s += album;

						if (hasArtist)
						{
							s += ", " + artist;
						}

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasArtist)
					{
						s += artist;

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}

					s += ")";
				}

				// The URI is appended only for web links, so local and asset tracks never show
				// their paths.
				if (item.isWebLink())
				{
					// Include the URL for remote items
					if (s.length() > 0) s += " ";
					s += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Fall back to the URL
				s = item.uri;
			}
		}

		return getString(R.string.listening_to, s);
	}

	private static String getEventName ()
	{
		return "Audio".toLowerCase() + "_event"; // e.g., audio_event
	}

	/**
	 * True only when the cache service is bound and a non-empty file name resolves through it to
	 * an existing file; CacheSyncTask calls this off the main thread.
	 */
	private boolean cachedFileExists (String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
	 * preferences that savePosition uses for the list position.
	 */
	private SharedPreferences getPrefs ()
	{
		return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * The stored name wins, and OFF is the default when nothing was saved. Only when there are no
	 * preferences does it fall back to the playlist, then the service, then OFF. valueOf throws
	 * for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode ()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with
	 * the playlist and service as fallbacks only when there are no preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode ()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int type)
	{
		int messageId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(messageId);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings ()
	{
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Records the request first, because the rationale dialog and onRequestPermissionsResult read
	 * pendingType and pendingIndex later. The request code is the type itself, so results 1 to 3
	 * map back to ringtone, notification and alarm.
	 */
	private void handleStoragePermission (int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the system request is made only after the user
			// confirms; the negative button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick (DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio549538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;

								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel (DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});

			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}

			// Without a grant the action waits for the permission result, so the pending values
			// are not cleared on this path.
			return;
		}

		// The request type is the context menu group: 1 = ringtone, 2 = notification, 3 = alarm
		switch (type)
		{
			case 1:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared only after a granted request has been acted on.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Counts as having a radio when the telephony service is unavailable, so ringtones are refused
	 * only on devices that report no phone type.
	 */
	private boolean hasPhoneRadio ()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The grant is given on the system settings screen. Its result returns to onActivityResult as
	 * request 50, which then continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission (final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick (DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app alone.
							permissionIntent.setData(Uri.parse("package:com.selratia.falah_masridi"));
							startActivityForResult(permissionIntent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel (DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * True for any non-null page that differs from lastBadStreamUri. It only compares and never stores.
	 */
	private boolean isNewBadStreamUri (String uri)
	{
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Null or empty messages are ignored. One Toast is created lazily and reused, with its text
	 * replaced for each message.
	 */
	private void showToast (String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

    /**
     * Shows exactly one of play and pause. Pause shows only while the service plays this screen's
     * playlist, and each button view is looked up once and then cached.
     */
    private void updatePlayPauseButtons (boolean isPlaying)
	{
		boolean playing = isPlaying && isPlaylistActive();

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
		    if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
			    pauseButton.setVisibility(View.VISIBLE);
			}
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service is bound and holds a playlist matching the one on screen; most
	 * controls act on the service only then.
	 */
	private boolean isPlaylistActive ()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * -1 asks for the toolbar theme's foreground color, and if the theme has no toolbar attribute
	 * activeColor keeps its current value. inactiveColor is derived from activeColor through the
	 * theme, or equals it when there is none.
	 */
	private void applyToolbarColor (int newColor)
	{
		TextView tv;
		ImageView img;

		if (newColor == -1)
		{
			int textAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (textAttr != 0)
			{
				newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, textAttr));
				activeColor = newColor;
			}
		}
		else
		{
			activeColor = newColor;
		}

		inactiveColor = activeColor;
		int textAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (textAttr != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textAttr), activeColor);

		// Transport buttons, title and times take the active color; the shuffle and repeat
		// indicators start inactive until their update methods recolor them by mode.
		img = findViewById(R.id.play);
		if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = findViewById(R.id.pause);
		if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeColor);
		tv = findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeColor);

		img = findViewById(R.id.prev);
		if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = findViewById(R.id.next);
		if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = findViewById(R.id.indicator_shuffle);
		if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		img = findViewById(R.id.indicator_repeat);
		if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(activeColor);
	}


    /**
     * Each check shows its own toast and stops, in this order: storage mounted, playlist present,
     * valid item, not a live stream, and a phone radio for ringtones. SetRingtoneService does the
     * work, and its outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone (int index, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

		setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);

		startService(setRingtoneIntent);
	}


	/**
	 * Non-shuffle modes get the default icon and the inactive color; shuffle keeps the current
	 * icon and takes the active color.
	 */
	private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
	{
		int color;

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) return;

		switch (shuffleMode)
		{
			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
		}

		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffle reshuffles this screen's playlist. The service's playlist takes the same mode but is
	 * reshuffled only when its order differs from this one, so a shared instance is not shuffled
	 * twice. The mode is written with commit before any toast is shown.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffle_mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle_mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", shuffle_mode.name());
				e.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * Picks icon and color by mode: OFF uses the repeat icon in the inactive color, ONE_TRACK the
	 * single-repeat icon in the active color, and ALL_TRACKS the repeat icon in the active color.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode repeat_mode)
	{
		int color, id;

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
		{
			return;
		}

		switch (repeat_mode)
		{
			case OFF:
				id = R.drawable.ic_repeat_black_24dp;
				color = inactiveColor;
				break;

			case ONE_TRACK:
				id = R.drawable.ic_repeat_one_black_24dp;
				color = activeColor;
				break;

			case ALL_TRACKS:
				id = R.drawable.ic_repeat_black_24dp;
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIndicator.setImageDrawable(getResources().getDrawable(id));
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the service and the playlist, redraws the indicator and stores the name
	 * under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeat_mode, String msg)
	{
		if (audioService != null) audioService.setRepeatMode(repeat_mode);
		if (playlist != null) playlist.repeatMode = repeat_mode;

		updateRepeatIndicator(repeat_mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeat_mode.name());
				e.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it survives until the view
	 * is found or the activity is recreated.
	 */
	private void setTrackTitle (String s)
	{
		statusText = s;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(s);
	}

	private void setCurrentTime (String s)
	{
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	private void setTotalTime (String s)
	{
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(s);
	}

	/**
	 * Stops the blinking and makes the label visible again, since the timer may have left it
	 * hidden.
	 */
	private void stopBlink ()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
	 * saved position, then handles any pending auto-play.
	 */
	private void updateList ()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549538));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Check for a saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			boolean isPlaylistActive;

			if (autoPlayTrack >= 0)
			{
				isPlaylistActive = playlist.matches(audioService.getPlaylist());

				// Reads as stopped, or paused on another playlist. Example: the service is paused
				// on this same playlist, so nothing starts and the user's paused track is kept.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive)
				{
					// The audio service is stopped (nothing being played), or the audio service is paused and the playlist is not active
					playTrackAt(autoPlayTrack);
				}

				// The request is consumed even when nothing was played, so it fires at most once.
				autoPlayTrack = -1;
			}

			else if (autoPlayFirst)
			{
				isPlaylistActive = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive)
				{
					// The audio service is stopped (nothing being played), or the audio service is paused and the playlist is not active
					playTrackAt(0);
				}
			}
            else
            {
                // With no auto-play request, autoPlayFirst is left as it is.
                return;
            }

            autoPlayFirst = false;
		}
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears it. With this playlist active
	 * and prepared it fills the maximum, position and both times from the service and starts the
	 * one-second updates while playing; otherwise it resets every control to the no-track state.
	 */
	private void refreshPlayback ()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					int duration = -1, position = -1;

					seekBar.setMax(audioService.getDuration());

					// The title may have been lost, e.g. after reconnecting to the service
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// So, set the title to the service's now playing text
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// progressRunnable then reposts itself each second for as long as the service
					// keeps playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this screen's playlist; the time label
						// follows the thumb even when no seek is sent.
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch (SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch (SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Copies the service position into the bar and time label and reposts itself after one second
	 * while the service plays, so the loop ends on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String curTime = null;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						curTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						curTime = "0:00";
					}

					setCurrentTime(curTime);

					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Toggles the current time display while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run ()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});


	/**
	 * maxAge is in milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled in PlaylistManagerReceiver.
	 */
	private void startLoadService (long maxAge)
	{
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549538.PlaylistManager.action.LOAD", null, this, Audio549538_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549538_playlist.json");
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The spinner is the refresh item's action view. Before the menu exists, progressPending
	 * records the request and onCreateOptionsMenu starts it.
	 */
	private void startProgressWhenReady ()
	{
		progressPending = refreshItem == null;
		if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	private void stopProgress ()
	{
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Builds a playlist with the current modes and hands it to the manager through
	 * setCurrentPlaylist before starting the service, since the intent carries only resource ids
	 * and a file name. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist ()
	{
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549538_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio549538/playlist_992030_841869_549538";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();

		Audio549538_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549538_track_files);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549538_track_titles);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549538_track_descriptions);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549538_track_types);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549538_playlist.json");
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressWhenReady();
	}

	private void savePlaylist ()
	{
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549538.PlaylistManager.action.SAVE", null, this, Audio549538_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549538_playlist.json");
		// The playlist goes through the manager's static slot before the intent is sent, because
		// the intent only names the file.
		Audio549538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	// *************************************
	// Public methods
	// *************************************

	@Override
	public final void onItemClick (int pos)
	{
		// Negative positions are ignored; any other goes to playTrackAt, which does nothing when
		// the adapter has no item at that position.
		if (pos < 0) return;

		playTrackAt(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the playlist index, which onContextItemSelected reads back. The
	 * group id selects the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 11 download and play, 12 download, 19 delete download.
	 */
	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int menuItemIndex)
	{
		// An invalid index gets no menu entries at all.
		if (playlist != null && playlist.isValidIndex(menuItemIndex))
		{
			AudioItem audioItem = playlist.getItem(menuItemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtone && hasPhoneRadio()) menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			if (showNotification) menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarm) menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (showShare) menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);

			// The download items, handled in onContextItemSelected, are offered for tracks that can
			// be downloaded; the cancel item while its download is queued or under way, and the
			// delete item once the track's file is downloaded.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			{
				menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
				if (cacheService != null && cacheService.canCancelDownload(audioItem.uri)) menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
				if (cacheService != null && cacheService.isFileCached(audioItem.uri)) menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}


	// *************************************
	// Protected methods
	// *************************************

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString(R.string.Audio549538_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	/**
	 * Only request 50, the write-settings screen, is handled here: if the grant was given and a
	 * request is still pending, the storage permission step continues, and otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult (int request, int result, Intent data)
	{
		switch (request)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
					{
						handleStoragePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause, stop, next and previous reach the service as start intents. Without an active
	 * service, next and previous only move this playlist's current index and redraw the list.
	 */
	@Override
	public void onClick (View v)
	{
		if (v == null) return;

		switch (v.getId())
		{
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.play:
				if (audioService != null)
				{
		            // Play hands this screen's playlist to the service and starts at its current
		            // index, or at 0 without a playlist.
		            audioService.setPlaylist(playlist);
		            audioService.startIndex = 0;

		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
                }
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.next:
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.prev:
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem menuItem)
	{
		// The item id is the playlist index set in onCreateItemContextMenu; -1 marks an item from
		// elsewhere, which goes to the base class.
		int itemIndex = menuItem.getItemId();

		if (itemIndex == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case 1:
				if (!showRingtone) break;
				// Ringtone, notification and alarm need two grants in turn: write settings first,
				// then storage.
				if (canWriteSettings())
				{
					handleStoragePermission(1, menuItem.getItemId());
				}
				else
				{
					requestWriteSettingsPermission(1, menuItem.getItemId());
				}
				break;

			case 2:
				if (!showNotification) break;
				if (canWriteSettings())
				{
					handleStoragePermission(2, menuItem.getItemId());
				}
				else
				{
					requestWriteSettingsPermission(2, menuItem.getItemId());
				}
				break;

			case 3:
				if (!showAlarm) break;
				if (canWriteSettings())
				{
					handleStoragePermission(3, menuItem.getItemId());
				}
				else
				{
					requestWriteSettingsPermission(3, menuItem.getItemId());
				}
				break;

			case 4:
			{
				if (!showShare) break;
				// Share text comes from buildNowPlayingText. An error id wins over any text, so a
				// missing playlist or item shows a toast instead of sharing.
				String s = "";
				int messageId = -1;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItem.getItemId());
					if (audioItem != null)
					{
						s = buildNowPlayingText(audioItem);
						if (s.length() == 0)
						{
							s = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
						}
					}
					else
					{
						messageId = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				if (messageId != -1) // Error
				{
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				else if (s != null && s.length() > 0) // Valid data
				{
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
					startActivity(sendIntent);
				}
				break;
			}

			case 6:
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(menuItem.getItemId());
				if (audioItem != null)
				{
					// Go get some info...
					pendingItem = audioItem;
					// Dialog 3 is the progress dialog. Its onPrepareDialog starts the lookup for
					// pendingItem, and the result replaces it with dialog 2.
					showDialog(3);
				}
				break;
			}

			case 11:
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(menuItem.getItemId());
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
				// The play intent is wrapped in a PendingIntent and given to the cache service
				// with the download request. Each PendingIntent here uses its own generated
				// request code, so it is not matched to an older one.
				int requestId = IdGenerator.next();
				Playlist thePlaylist = playlist;
				String title = audioItem.title;

				Intent startServiceIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
				startServiceIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", menuItem.getItemId());
				startServiceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				if (thePlaylist != null) startServiceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", thePlaylist.id);
				startServiceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549538_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) startServiceIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);

				Intent loadIntent = Audio549538_PlaylistManager.createLoadIntent(this, "Audio549538_playlist.json");
				// A PendingIntent that loads this playlist's saved file travels inside the play
				// intent.
				startServiceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent pendingPlay = PendingIntent.getService(this, requestId, startServiceIntent, 0);
				if (pendingPlay != null)
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true, pendingPlay);
					}
					else
					{
						Intent cacheServiceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
						cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
						cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", pendingPlay);
						startService(cacheServiceIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
			    break;
		    }

			case 12:
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(menuItem.getItemId());
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
				// Without a bound cache service the same download is requested by starting the
				// service with an intent, with autoplay off.
				if (cacheService != null)
				{
					cacheService.downloadFile(audioItem.uri);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
					cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
			    break;
			}

			case 13:
			{
				if (playlist == null || cacheService == null) break;
				AudioItem audioItem = playlist.getItem(menuItem.getItemId());
				if (audioItem == null) break;
				cacheService.cancelDownload(audioItem.uri);
			    break;
			}

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrackAt(menuItem.getItemId());
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
			{
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds; auto-resume is turned off first.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId()))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					// The selected track is the current one, so pause it
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId()))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					// The selected track is the current one, so stop it
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			    break;
			}

			case 18:
			{
				// Remove from Cache
				if (audioService != null && playlist != null)
				{
					// For the current track the player also seeks to 0. In both cases the stored
					// progress for the track's URI is reset to 0 when the cache service is bound,
					// and the list is redrawn.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId());
					boolean requestRefresh = false;
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(menuItem.getItemId()), 0);
						}
						requestRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(menuItem.getItemId()), 0);
						requestRefresh = true;
					}

					if (requestRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
				    	}
					}
				}
				break;
		    }

			case 19:
			{
				// Deletes the track's downloaded file through the bound service, or by starting
				// the service with a DELETE intent.
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(menuItem.getItemId());
				if (audioItem == null) break;
				if (cacheService != null)
				{
					cacheService.deleteCached(audioItem.uri);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
					startService(cacheServiceIntent);
				}
			    break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons, restores dialog and menu state from the saved
	 * bundle, then decides how the playlist is obtained. The services themselves are bound later,
	 * in onStart.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		int accentColor = -1;
		boolean task = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549538_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own ids, so the findViewById calls below find the
			// controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton b = findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);

		b = findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);

		b = findViewById(R.id.indicator_shuffle);
		if (b != null) b.setOnClickListener(this);

		b = findViewById(R.id.indicator_repeat);
		if (b != null) b.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) defaultColor = AppColors.getThemeColor(this);

		if (savedInstanceState != null)
		{
			// task records that the info dialog or its lookup was in progress, which makes the
			// playlist load below pass 0 as its maximum age.
			task = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = task;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) task = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get data from Intent
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Skipped while the manager is already loading, since its broadcast will deliver the
		// playlist.
		if (!Audio549538_PlaylistManager.isLoading(this))
		{
			// The playlist manager is not loading the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549538_track_types, R.array.Audio549538_track_files);
			if (playlistExpandable) // Expandable
			{
				// First attempt to just load the playlist
				needRefresh = true;

				// While track info was showing or being fetched the load passes 0 as the maximum
				// age; otherwise it passes one day.
				startLoadService(showingTrackInfo || task ? 0 : 86400000); // One day
			}
			else // Not expandable
			{
				// When not expandable, the playlist is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio549538/playlist_992030_841869_549538";
				expander = expander.withResources(this, R.array.Audio549538_track_files, R.array.Audio549538_track_titles, R.array.Audio549538_track_descriptions, R.array.Audio549538_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC; // Meaning, we're using the raw resources data, which is specified above as R.array.Audio549538_track_xxxx
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updateList(); // Playlist was changed above, just update the list display
			}
		}
		else
		{
			// On a fresh start while loading, expandability is computed here; after recreation the
			// saved value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549538_track_types, R.array.Audio549538_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio549538_PlaylistManager.isExpanding(this))
			{
				// The service is already expanding the playlist, just show the progress spinner
				startProgressWhenReady();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// accentColor is still -1 here, so the colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(accentColor);
	}

	/**
	 * Dialog 2 shows track info, dialog 3 an indeterminate progress while the info is fetched.
	 * Content is filled in onPrepareDialog, which runs before each show.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		LayoutInflater inflater;

		switch (id)
		{
			case 2:
			{
				// Show track info dialog
				inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick (DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3:
			{
				// Show "getting track info" dialog
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next request builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return pd;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) startProgressWhenReady();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy ()
	{
		// Cancels a running lookup as the activity goes away and drops the pending item.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem)
	{
		boolean exit = false;

		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				// Scrolls the list to the current track, if there is one.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				exit = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so updateList can scroll back to it
				// once the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				exit = true;
				break;

			case R.id.share:
				String shareText = "";

				// Share prefers what the service is playing, adding the URI for web links, then
				// the playlist's current item, then a generic message naming the app.
				if (audioService != null && audioService.isPrepared())
				{
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						shareText += getString(R.string.listening_to, s);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isWebLink())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					shareText += buildNowPlayingText(playlistItem);
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				exit = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes from the menu apply only while a playlist is loaded.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					exit = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					exit = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					exit = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				exit = true;
				break;

			default:
				break;
		}

		if (exit)
		{
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		// Saving on each pause keeps the restored scroll position current.
		savePosition();
		retained = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index in the activity's own preferences.
	 */
	private void savePosition ()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs before each show of a managed dialog. For dialog 2 it fills the views, and for dialog 3
	 * it starts the lookup task that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Track info dialog
				if (showingTrackInfo && infoView != null)
				{
					TextView tv = infoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}

					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					tv = infoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream status, description)
					// shows its heading, divider and text together only when its value is
					// non-empty.
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					tv = infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					tv = infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					tv = infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					tv = infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = infoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is restored by posting, so it runs after layout when
								// the description has its height.
								sv.post(new Runnable()
								{
									@Override
									public final void run ()
									{
										sv.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				// "getting track info" dialog is being shown

				AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams are queried over the network unless their URI is already marked
					// bad, in which case the dialog shows only the item's own fields.
					if (item.type.isLiveStream())
					{
						// Live stream - get Shoutcast metadata
						if (isNewBadStreamUri(item.uri))
						{
							pendingItem = item;
							TrackInfoListener listener = new TrackInfoListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							// This page is already known to be bad
							showTrackInfo(item, TrackInfo2.empty());
						}
					}

					else
					{
						// Not a live stream - get metadata from the file itself
						pendingItem = item;
						TrackInfoCallbackImpl listener = new TrackInfoCallbackImpl(this, item);

						if (item.isAsset())
						{
							// It's an asset resource item
							AssetInfoTask tmpTask = new AssetInfoTask(listener);
							infoTask = tmpTask;

							try
							{
								String path = item.uri;
								// Assets are opened relative to the playlist folder. Example:
								// folder music and uri a.mp3 give music/a.mp3; with no folder the
								// uri is used as is.
								path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path))
								{
									path += "/" + item.uri;
								}
								else
								{
									path = item.uri;
								}

								AssetFileDescriptor fd = getAssets().openFd(path);
								tmpTask.execute(fd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the lookup is dropped and a
								// RefreshRunnable for the item is posted to the main thread.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (mainHandler != null) mainHandler.post(new RefreshRunnable(this, item));
							}
						}

						else
						{
							// Local file
							FileInfoTask fileTask = new FileInfoTask(listener);
							infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}

				else
				{
					// No item to look up, so the progress dialog is closed and a toast says so.
					if (mainHandler != null) mainHandler.post(new ToastRunnable(this));
				}

				break;
			}
		}
	}

	/**
	 * Closes the progress dialog when there is nothing to fetch. Kept as it was; ToastRunnable
	 * serves, since it also tells the user.
	 */
	private class NoPendingItemHandler implements Runnable
	{
		private Audio549538 activity;

		private NoPendingItemHandler (Audio549538 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run ()
		{
			activity.removeDialog(3);
		}
	}


	/**
	 * Shows track info made only from the item's own title and description. Kept as it was;
	 * RefreshRunnable serves.
	 */
	private class AssetErrorHandler implements Runnable
	{
		private Audio549538 activity;
		private AudioItem item;

		private AssetErrorHandler (Audio549538 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run ()
		{
			activity.infoTitle = item.title;
			activity.infoShoutcast = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoDescription = item.description;
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.removeDialog(3);
			activity.showDialog(2);
		}
	}


	// Kept as it was; TrackInfoListener serves the stream task, since it also records a bad page.
	private class StreamInfoListener
	{
		private Audio549538 activity;
		private AudioItem item;

		private StreamInfoListener (Audio549538 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Hands the stream statistics straight to showTrackInfo.
		 */
		public void onStreamInfo (TrackInfo2 stats)
		{
			activity.showTrackInfo(item, stats);
		}
	}


	/**
	 * Clears the pending lookup at once, then switches dialogs on the main thread. With
	 * TrackInfo2.empty() only the item title is shown.
	 */
	void showTrackInfo (final AudioItem item, final TrackInfo2 stats)
	{
		// Cleared at once on the calling thread, while the dialog switch waits for the main
		// thread.
		pendingItem = null;
		infoTask = null;

		if (mainHandler != null) mainHandler.post(new Runnable()
		{
			@Override
			public void run ()
			{
				// Hide the "getting track info" dialog
				removeDialog(3);

				String shoutcastStr = "";
				// The empty TrackInfo2 is compared by identity, so only that shared instance
				// counts as no data. Otherwise the stream text lists status, current and unique
				// listeners, peak, maximum and bitrate, one per line.
				if (stats != null && stats != TrackInfo2.empty())
				{
					// It's not a bad page, so we have info about the shoutcast stream
					String newline = System.getProperty("line.separator");

					// With a song title, the info title becomes the item title, a blank line, then
					// the song title.
					infoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
					shoutcastStr = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					shoutcastStr += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
					shoutcastStr += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
					shoutcastStr += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
					shoutcastStr += getString(R.string.metadata_bitrate, stats.bitrate);
				}
				else
				{
					infoTitle = item.title;
				}

				infoShoutcast = shoutcastStr;
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";
				infoDescription = item.description;
				infoScrollY = 0;
				showingTrackInfo = true;

				showDialog(2);

				isNewBadStreamUri(item.uri);
			}
		});
	}

	// Kept as it was; TrackInfoCallbackImpl serves the tag tasks, whose result is a TrackInfo.
	private class RemoteInfoListener
	{
		private Audio549538 activity;
		private AudioItem item;

		private RemoteInfoListener (Audio549538 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void onTrackInfo (String title, String album, String artist, String year)
		{
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.infoTitle = title != null && title.length() > 0 ? title : item.title;
			activity.infoShoutcast = "";
			activity.infoArtist = artist;
			activity.infoAlbum = album;
			activity.infoYear = year;
			activity.infoDescription = item.description;
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.removeDialog(3);
			activity.showDialog(2);
		}
	}


	/**
	 * Ticks the submenu entries for the current shuffle and repeat modes each time the menu is
	 * shown, with OFF ticked by default.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		int itemId = R.id.shuffle_mode_off;

		// Set the check mark for the shuffle mode item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem menuItem = shuffleSubMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		// Set the check mark for the repeat mode item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context menu group: 1 = ringtone, 2 = notification, 3 = alarm
		switch (requestCode)
		{
			case 3:
				// Only the first result is checked, since each request asks for a single
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, granted or not, so a later result cannot
		// reuse them.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On returning to the screen, an expandable playlist is refreshed: re-expanded when the
	 * manager's last status was EXPANDED, reloaded with a one-day age limit when it was SAVED.
	 */
	@Override
	protected void onRestart ()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio549538_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it is older than a day
				startLoadService(86400000); // One day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
	}

	/**
	 * Runs when the activity is kept across a configuration change; retained records this until
	 * the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are read back in onCreate. The scroll offset is taken from the live
	 * dialog, so the description reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			View v = infoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				infoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart ()
	{
		// Binds each service once, registers the four local receivers once and refreshes the
		// controls; onStop undoes each step.
		super.onStart();

		// Save player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

		    // The bind intent carries the START action and player type 0.
		    Intent startServiceIntent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);

			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Until the player connects this shows the no-track state; playerConnection refreshes
		// again once it is bound.
		refreshPlayback();
	}

	@Override
	protected void onStop ()
	{
		// Saves an expandable playlist unless a save is already running, cancels the cache sync,
		// unbinds both services and unregisters every receiver, so no local broadcast reaches a
		// stopped screen.
		super.onStop();

		if (playlistExpandable && !Audio549538_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// This also unbinds a bind still pending, since bindService has already been called.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped; setTrackTitle and refreshPlayback look them up again.
		titleView = null;
		seekBar = null;

		// playerConnection restarts the blink after the rebind if the track is still paused.
		stopBlink();

		stopProgress();
	}

	/**
	 * Points the service at the shared cache file, merges this screen's own cache file into it,
	 * and only then starts CacheSyncTask, so the sync sees the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio549538_cache.dat");

			// Then the cache records are synced with the playlist and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549538.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * On connect the controls are refreshed, blinking resumes for a paused active track, and the
	 * playlists are reconciled. An empty service gets this playlist, while a matching one replaces
	 * this screen's instance so both share one object. Pending auto-play then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder and get an audio service instance from it
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Force UI refresh
			refreshPlayback();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
			{
				blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet, so give it this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Make sure state is not "resuming" from a previous seek
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// This playlist is the same as the service's, so use the service's instance
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					// The adapter is switched to the same instance, so the list shows the
					// service's playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playlist);
				}

				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Sets the current index and takes the item from the adapter. Only with an item and a bound
	 * service does it hand the playlist to the service and send the play intent carrying the
	 * index.
	 */
	final private void playTrackAt (int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    // Make sure state is not "resuming" from a previous seek
			audioService.setAutoResume(false);

			Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startServiceIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
			startService(startServiceIntent);

			// Clearing the cached title view makes the next title update find it again.
			titleView = null;

			// If the binding was lost, the same play intent is used to bind again; otherwise the
			// controls refresh at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayback();
			}
		}
	}

	// Hands a newly loaded or expanded playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist (Playlist newPlaylist)
	{
		// If the service's playlist is this screen's own, its current index is kept. Otherwise the
		// service's current track is looked up in the new playlist, by item and then by URI.
		// Example: the service plays item X at index 3 and X sits at 5 in the new list, so 5
		// becomes current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A new playlist that does not match the service's is not handed over at all.
					if (!servicePlaylist.matches(newPlaylist)) return;

					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						// The current index doesn't point to the track the service has
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							serviceIndex = newPlaylist.indexOf(audioItem);
							if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							serviceIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// The new playlist takes the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 means no swatch color, so the bar background stays as it is. The accent is applied either
	 * way, with -1 meaning the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady (int swatchColor, int accentColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView ()
	{
		setContentView(R.layout.audio_main);
	}


	// *************************************
	// Public inner classes
	// *************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the cache status, download, delete and error broadcasts.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts, but only while the service plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			RecyclerView.Adapter adapter = null;

			if (!isPlaylistActive()) return;

			if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
				intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state)
				{
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// After a stop the title is blanked unless it already reads no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayback();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Pausing keeps the position and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
				}

				adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String time = TimeFormatter.format(seekPos);
					setCurrentTime(time);
				}
			}

			else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
				// Empty text shows no track. While stopped, a new text blanks the title unless the
				// title already reads no track.
				if (!(s != null && s.length() != 0))
				{
					s = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							s = "";
						}
					}
				}
				setTrackTitle(s);
			}

			else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
				if (errMsg != null) setTrackTitle(errMsg);
			}

		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
	 * failed load triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean useCachedCurrentItem;

			if ("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, so it compares the service's playlist with the old
				// one.
				useCachedCurrentItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Save modes before refreshing the list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Loaded from file, use it instead
				Playlist newPlaylist = Audio549538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list display
					updateList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back at once, while an expanded one is saved by
					// the manager, as expandPlaylist requests.
					savePlaylist();

					// The service takes the new playlist when it had none or was playing the old
					// one.
					if (useCachedCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayback();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			else if ("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) // The playlist couldn't be loaded, so build it from resources
		 	{
				expandPlaylist();
			}

			else if ("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				useCachedCurrentItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Save modes before refreshing the list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Loaded from resources, use it instead
				Playlist newPlaylist = Audio549538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list display
					updateList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (useCachedCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist arrived.
				stopProgress();
			}

			else if ("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.selratia.falah_masridi.Audio549538.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String managerStatus = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
				if (managerStatus != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(managerStatus);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome broadcasts of SetRingtoneService, registered in onStart for both the
	 * success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

}
