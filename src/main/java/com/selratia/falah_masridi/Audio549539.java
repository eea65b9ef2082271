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

public class Audio549539 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The ParentChecker is static, so every instance of this activity shares one.
	 */
	private static boolean retainEnabled = true;

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private boolean serviceBound = false;							// Whether the audio service is bound to this activity
	private boolean serviceBinding = false;							// Whether the audio service is being bound to this activity
	private boolean cacheBound;										// Whether the cache service is bound to this activity
	private boolean cacheBinding;									// Whether the cache service is being bound to this activity

	private boolean autoPlayPending;								// Whether to automatically start playing when playlist is loaded/parsed
	private boolean retainingInstance;								// Whether we are retaining this activity
	private boolean playlistExpandable;								// Whether the playlist is expandable
	private int toolbarColor;										// Toolbar color

	private boolean ringtoneEnabled = true;							// Whether the context menu will show the Set as Ringtone option
	private boolean notificationEnabled = true;						// Whether the context menu will show the Set as Notification Sound option
	private boolean alarmEnabled = true;							// Whether the context menu will show the Set as Alarm Sound option

	private boolean shareEnabled = true;							// Whether the context menu will show the Share playlist item option
	private boolean shareMenuEnabled = true;						// Whether the activity menu will show the Share activity menu item option

	private boolean refreshNeeded;									// Whether to enable the Refresh action bar item
	private boolean progressWanted;									// Whether to start showing a spinner on the Refresh action bar item

	/**
	 * -1 means no permission request is pending. Both this and pendingRequestExtra are reset to -1
	 * together on every exit path.
	 */
	private int pendingRequestCode = -1;							// Request code of requested permissions
	private int pendingRequestExtra = -1;							// Extra value assigned to requested permissions
	private static final int SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE = 1;		// Permission request for storing ringtones
	private static final int SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS = 2;	// Permission request for storing notifications
	private static final int SETTINGS_PERMISSION_REQUEST_FOR_ALARMS = 3;		// Permission request for storing alarms
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;			// Request code of "Modify System Settings" permission in Settings app

	private PlayerType playerType = PlayerType.STREAM;		// Type of current player

	private boolean blinkVisible = false;			// Current timer blink state
	private final Handler uiHandler = new Handler();	// The Android UI thread handler

	// Progress blink timer: toggles the current time text on each tick
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the current-time text, so a paused track's position blinks. The
			// flag flips after the visibility is set, so the tick after a visible frame hides the
			// text.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	int trackInfoScrollY;							// Last scrolling position of track information dialog
	String trackTitle;								// Current track title
	String trackAlbum;								// Current track album
	String trackArtist;								// Current track artist
	String trackYear;								// Current track year
	String trackShoutcast;							// Current track shoutcast info
	String trackDescription;						// Current track description
	AudioItem pendingItem;							// Pending playlist item for which we are retrieving information
	volatile String lastBadStreamUri;					// Stream whose status page last came back bad
	private View trackInfoView;		// Track information view
	TrackInfoTask pendingTask;		// Pending task for getting information about current track
	boolean showingTrackInfo;		// Whether track info dialog is showing

	private String statusText;						// Playlist next action description text

	private Playlist playlist;						// Current playlist
	protected RecyclerView recyclerView;			// RecyclerView instance.
	protected LinearLayoutManager layoutManager;	// RecyclerView layout manager
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;

	private MenuItem refreshMenuItem;
	private AudioService audioService;				// The Audio Service.
	private AudioCacheService audioCacheService;	// The Audio Cache Service
	private PendingTask cacheListener;

	private AudioServiceReceiver audioReceiver;		// Intent Handler for audio service actions.
	private SetRingtoneReceiver ringtoneReceiver;	// Intent Handler for ringtone service actions.
	private PlaylistManagerReceiver playlistReceiver;// Intent Handler for playlist manager actions.
	private AudioCacheServiceReceiver cacheReceiver;	// Intent Handler for audio cache service actions.

	private int activeColor = 0xDFFFFFFF;			// The currently active color.
	private int inactiveColor = 0xDFFFFFFF;			// An inactive color for some controls.
	int themeColor = -1;							// The theme color
	private ImageButton pauseButton;				// The pause button.
	private ImageButton playButton;					// The play button.

	private Toast toast = null;
	private int lastRotation = -1;					// Display rotation at creation time

	/**
	 * Binding hands this activity the running AudioService. Every use of audioService elsewhere
	 * checks it for null, because it is only set once this callback runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through a reference held by the binder. The result is checked
			// for null below before it is used.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// Restores the blinking time display when the screen comes back to a track that is
			// paused on our own playlist.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy of our playlist
					if (playlist.matches(servicePlaylist)) {
						// Adopts the service's Playlist object itself, so the activity and the
						// service share one instance. Later index changes on either side are then
						// seen by both.
						playlist = servicePlaylist;
						// startIndex 0 and resume off are reset every time a playlist is handed to
						// the service or adopted from it.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks, so it gets our playlist instead.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// A track index from the launching intent wins over the plain auto-play flag. Both
				// are cleared here so auto-play runs only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the stored preferences, not the service's playlist.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache file names are set on every connect. The global file is shared; the second
			// name is specific to this activity.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio549539_cache.dat");
			// Bring the cache states in line with the files on disk and the player
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio549539.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache listener is dropped along with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		// Return an event name of the format: <type>_event
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Builds the share text from an item. Example: title "Song", album empty, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". When isWebLink() is true, a space and the uri are appended.
	 * Without a title, the bare uri is used. With a null item, or no title and no uri, an empty
	 * string is passed to the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// Get sub-information in parentheses
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";
					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}
					title = extra + ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Request storage permission for requestCode, and show an explanation on dialog if requested
	 * @param requestCode Request code
	 * @param extra Extra value to be sent to onRequestPermissionsResult
	 */
	private void requestStoragePermission(int requestCode, final int extra) {
		// Stored before anything else, because the dialog's positive button reads
		// pendingRequestCode rather than the parameter. onRequestPermissionsResult also needs
		// pendingRequestExtra to know which track to use.
		pendingRequestCode = requestCode;
		pendingRequestExtra = extra;
		// Check if we have save permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog is shown only when the platform asks for one. Otherwise the
				// request goes straight to the system prompt below.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						// Listener for dialog
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int which) {
								switch(which) {
									// Only the positive button continues the request. Negative,
									// any other button, or cancel all drop the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										// Prompt the user once explanation has been shown
										ActivityCompat.requestPermissions(Audio549539.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestExtra = -1;
										break;
								}
							}
						},
						// Listener for cancellation
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
							}
						}
				);
			} else {
				// Request the permission.
				// The callback method gets the
				// result of the request.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the sound is set at once. The request code maps to
			// the RingtoneManager type: 1 is ringtone, 2 is notification, anything else is alarm.
			switch(requestCode) {
				case SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE:
				case SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS:
				case SETTINGS_PERMISSION_REQUEST_FOR_ALARMS:
					setAsSound(extra, requestCode == SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE ? RingtoneManager.TYPE_RINGTONE
							: (requestCode == SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS ? RingtoneManager.TYPE_NOTIFICATION
							: RingtoneManager.TYPE_ALARM));
					break;
				default:
					break;
			}
			// Clear settings request
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * The PlaylistManager service does the load. Completion arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist(). maxAgeMillis
	 * limits how old a saved playlist file may be.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Request the playlist loader to bring over the playlist
		// We will handle the completion event in the PlaylistManagerReceiver class.
		Intent loadPlaylistIntent = new Intent("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.LOAD", null,
				this, Audio549539_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549539_playlist.json");
		loadPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Fills the fields the track-info dialog reads in onPrepareDialog.
	 */
	private void updateTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast = "";
		// Compared by identity, so only the shared TrackInfo2.empty() instance, or null, counts as
		// "no stream info".
		if (info != null && TrackInfo2.empty() != info) {
			// A status of 0 is shown as offline; any other value is shown as online.
			boolean online = (info.status != 0);
			String lineSeparator = System.getProperty("line.separator");
			// The stream title goes below the item title, after a blank line.
			trackTitle = item.title;
			if (info.getSongTitle().length() > 0) {
				trackTitle += lineSeparator + lineSeparator + info.getSongTitle();
			}
			shoutcast = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Can be reached from a task callback, so the dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Reset pending item and task
		pendingTask = null;
		// Clearing these first means onSaveInstanceState stops saving a lookup that has already
		// finished, and onDestroy has no task left to cancel.
		pendingItem = null;
		// Show track information dialog
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress window if it's currently displaying
					removeDialog(TRACK_INFO_INDETERMINATE_DIALOG);
					// Dialog 3 is the progress dialog and dialog 2 the track info dialog, matching
					// the IDs in onCreateDialog.
					updateTrackInfo(item, info);
					// Start the new dialog scrolled to the top
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to our playlist, to the service's playlist, to the icon and to the
	 * stored preference. The message is shown only when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Shuffle this playlist manager object
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Also set playlist shuffle state if we are currently playing the same playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			// The service's list always takes the new mode.
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If not the same playlist, reshuffle the playlist
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					// It is reshuffled only when it holds different tracks from ours. When the two
					// lists share their tracks, ours was already shuffled above and is not
					// shuffled again.
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Save the shuffle state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so getPlaylistMode() sees the new value at once.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Update shuffle button state
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The preference defaults to SEQUENTIAL, so the playlist and service fallbacks below are used
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// valueOf throws for a name that is not a ShuffleMode constant. Only mode.name() is
			// ever written under this key.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// Same rule as the shuffle key: the default is OFF, and valueOf throws for names that
			// are not RepeatMode constants.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return (mode);
	}

	/**
	 * Unlike shuffle, the service takes the repeat mode directly, even when it is playing another
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Save the repeat state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Update repeat button state
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(mode) {
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show a confirmation dialog with the specified message, button click handler and cancel handler.
	 * @param message Message to display in dialog.
	 * @param positiveListener Listener for button clicks.
	 * @param cancelListener Listener for cancel click/touch
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Enable buttons on current action
		boolean enablePause = (playing && isCurrentPlaylistPlaying());
		// Update play button
		if (playButton == null) {
			// Looked up lazily, because the buttons live in the layout inflated from the ViewStub.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Update pause button
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when no cache service is bound or the name is null or empty. Otherwise it
	 * checks whether the file exists on disk.
	 */
	private boolean hasCachedFile(String cacheFilename) {
		boolean cached = false;
		if (audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0) {
			File newFile = new File(audioCacheService.getFilePath(cacheFilename));
			cached = newFile.exists();
		}
		return cached;
	}

	/**
	 * True for any non-null url that differs from the last url that returned bad HTML; a null url
	 * gives false. lastBadStreamUri survives rotation through the saved state.
	 */
	private boolean isNewBadStreamUri(String url) {
		boolean newKey = (url != null && !url.equals(lastBadStreamUri));
		return newKey;
	}

	/**
	 * Sends the user to the system "Modify system settings" screen. The answer comes back in
	 * onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS, which then continues with the
	 * storage permission using the stored code and extra.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int extra) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = extra;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				// Listener for dialog
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app only.
								intent.setData(Uri.parse("package:" + "com.selratia.falah_masridi"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				},
				// Listener for cancellation
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				}
		);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track.
	 * When the service is playing a different playlist, it is left alone and keeps that playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Make sure there are no empty IDs
				Playlist.prepare();
				// When the service's list already equals ours, the index is left as it is.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Leave the service alone if it is playing another playlist
					if (!servicePlaylist.matches(newPlaylist)) {
						// Returns before setPlaylist, so a service playing another playlist is
						// never switched over.
						return;
					}
					int curIndex = servicePlaylist.getCurrentIndex();
					// The service's list index is not trusted when it is -1 or does not point at
					// the item actually playing. The position is then searched for in the new
					// list.
					if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Get exact position of track in case of duplicates
							curIndex = newPlaylist.indexOf(item);
							// If item isn't found in exact list, then check based on filename only
							if (curIndex == -1) {
								// Falls back to matching the uri alone when the exact item is not
								// found.
								curIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The new list takes over the service's playback state. This happens only when the
				// service has a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both when the lists were synced and when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "use the toolbar theme". When the theme attribute is missing,
	 * activeColor keeps its previous value, which starts as 0xDFFFFFFF.
	 */
	private void applyThemeColor(int color) {
		// Get the theme color or default to the toolbar theme color if not specified
		if (color == -1) {
			// Set color to toolbar theme color
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the toolbar_theme attribute is not set.
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			activeColor = color;
		}
		// Set inactive color based on active color
		inactiveColor = activeColor;
		// The inactive color is derived from the active one whenever a toolbar theme exists.
		// Without one, both colors are equal.
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		// Apply color to controls
		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
		// switch them to the active color for the modes that are on.
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask = null;							// Task for syncing audio cache

	/**
	 * Brings the cache service's per-track state in line with the files on disk and with what the
	 * audio service is playing. It returns whether anything changed, so the list is redrawn only
	 * when needed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio549539 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// The playlist and audio service are read once, so a list swapped in on the UI thread does not mix with this run.
			Playlist taskPlaylist = activity.playlist;
			AudioService taskAudioService = activity.audioService;
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// is then false.
			if (taskPlaylist != null && activity.audioCacheService != null) {
				changed = false;
				// Network state is read once per run, not once per track.
				boolean wifiConnected = NetworkState.isCacheAllowed();
				boolean cellularConnected = NetworkState.isDownloadAllowed();
				if (taskAudioService != null) {
					// Only tracks of the playlist the service is actually playing can be marked as
					// playing, streaming or paused.
					boolean currentPlaylist = taskPlaylist.matches(taskAudioService.getPlaylist());
					// When another playlist is playing, the empty item stands in for the current
					// one. The current-track updates below also require currentPlaylist.
					AudioItem currentItem = (currentPlaylist ? taskAudioService.getCurrentItem() : AudioItem.empty());
					// The loop stops early once the task is cancelled.
					for (int i = 0, count = taskPlaylist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = taskPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								boolean cacheOnSuccess = false;
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A kept item stays marked cached only if caching is allowed and
								// its file still exists. Otherwise it is unmarked.
								if (cacheItem.cached) {
									// Mark file as not cached if it has been deleted
									cacheOnSuccess = wifiConnected && activity.hasCachedFile(cacheItem.fileName);
									if (!cacheOnSuccess) {
										activity.audioCacheService.markCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item drops back to NONE under the same test.
									// When the test passes, it is marked as cached instead.
									cacheOnSuccess = wifiConnected && activity.hasCachedFile(cacheItem.fileName);
									if (!cacheOnSuccess) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.markCached(url, true);
									}
									changed = true;
								}
								// Start queued downloads
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only when downloading is allowed,
								// and only for downloadable items that are not live.
								if (cellularConnected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If stream went away, stop it
									if (!currentPlaylist || !isCurrent) {
										// A track still shown as playing or streaming is set to
										// STOPPED once it is no longer the service's current item.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Update stream state of the current track
							if (currentPlaylist && isCurrent) {
								// The current track's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other state
								// leaves it untouched.
								if (taskAudioService.isPlaying()) {
									if (taskAudioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (taskAudioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the on-disk file checks run.
					for (int i = 0, count = taskPlaylist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = taskPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url)) {
								boolean cacheOnSuccess = false;
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// Mark file as not cached if it has been deleted
									cacheOnSuccess = wifiConnected && activity.hasCachedFile(cacheItem.fileName);
									if (!cacheOnSuccess) {
										activity.audioCacheService.markCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									cacheOnSuccess = wifiConnected && activity.hasCachedFile(cacheItem.fileName);
									if (!cacheOnSuccess) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.markCached(url, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is read back in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				// A null result counts as "nothing changed".
				if (changed != null ? changed : false) {
					// Refresh icons if required
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Order matters. The controls stub is inflated before its buttons are looked up. The saved
	 * state is read before the load decision, which depends on showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549539_activity_title);

		// Inflate the track controller
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// The track controls come from R.layout.music_controls inflated into the stub.
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			// onToolbarSwatchReady looks it up as R.id.music_controls.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton stopButton = findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		stopButton = findViewById(R.id.next);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		stopButton = findViewById(R.id.indicator_shuffle);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		stopButton = findViewById(R.id.indicator_repeat);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Inflate the recycler view
		recyclerView = findViewById(R.id.recycler);
		// The layout is assumed to contain R.id.recycler. Later code uses recyclerView without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get theme color
		if (themeColor == -1) {
			// -1 means no theme color has been set yet.
			themeColor = AppColors.getThemeColor(this);
		}

		// Restore the saved activity state
		boolean loadingTrackInfo;
		// The keys read here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			loadingTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A lookup that was still running counts as loading track info, even if its dialog
				// was not yet shown.
				loadingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			loadingTrackInfo = false;
		}

		// Check if we need to auto-start playing on app launch (usually from notification)
		autoPlayPending = false;
		// An AutoPlayTrack extra of -1, or a missing one, means no track is chosen by the intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// While the PlaylistManager is already running, no new load is started; its result arrives
		// by broadcast.
		if (!Audio549539_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are built by the PlaylistManager. The others are built here
			// straight from resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549539_track_types, R.array.Audio549539_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the existing playlist if available and not expired.
				// If not available, make sure the playlist is expanded automatically.
				long maxLoadAgeMillis = (!showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L);
				// A saved playlist up to 86,400,000 ms (24 hours) old is reused. 0 is passed while
				// track info is being restored.
				loadPlaylist(maxLoadAgeMillis);
			} else {
				// Non-expandable playlist automatically loaded from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Must match the path in expandPlaylist().
				builder.path = "Audio549539/playlist_992030_841869_549539";
				Playlist.PlaylistExpander resources = builder.withResources(this, R.array.Audio549539_track_files, R.array.Audio549539_track_titles, R.array.Audio549539_track_descriptions, R.array.Audio549539_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, not from resources.
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed. After a recreation they already came from
			// the saved state.
			if (savedInstanceState == null) {
				// Check if playlist is expandable to enable refresh
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549539_track_types, R.array.Audio549539_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Resumes the refresh spinner when an expansion is still under way.
			if (Audio549539_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = this.findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies the toolbar-theme colors now. onToolbarSwatchReady applies them again with the
		// swatch's text color.
		applyThemeColor(-1);

	}

	/**
	 * Creates the adapter once; later calls only swap the playlist. Then it restores the saved
	 * scroll position and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio549539));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Written by savePlaylistState() as the first fully visible row. It defaults to
				// the top.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Enable auto-play if requested
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					// Auto-play does not interrupt the service when it is already playing, or when
					// it is paused on this same list.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					// Cleared even when nothing was started, so the request runs only once.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					// Reset state if already playing
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Makes index current and starts it in the service. Nothing is sent when the adapter has no
	 * item at that index or the service is not bound, though the local current index has already
	 * changed.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;
		if (item != null && audioService != null) {
			// The service is handed our playlist first, so the TRACK_INDEX extra refers to it.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
			startService(intent);
			// Look up the track title view again on next use
			trackTitleView = null;
			// Bind to the service using this same intent if not already bound
			if (!serviceBound) {
				// Keeps onStart from binding a second time while this bind is pending.
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted. Any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int messageId;
		switch(soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(messageId);
	}

	/**
	 * statusText is recorded even when the view is missing. It is saved across recreation and
	 * compared against no_track elsewhere.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid position,
	 * not a live stream, and, for ringtones only, a phone. The work itself happens in
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot be stored as a sound
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones need telephony. Notification and alarm sounds do not.
					if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the sound type are all sent. Results come
					// back to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Any other request code goes to the parent. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			default:
				// Pass to parent for handling
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE:
			case SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS:
			case SETTINGS_PERMISSION_REQUEST_FOR_ALARMS:
				// An empty result array, which happens when the request was interrupted, leaves
				// the sound unset.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestExtra, requestCode == SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE ? RingtoneManager.TYPE_RINGTONE
								: (requestCode == SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS ? RingtoneManager.TYPE_NOTIFICATION
								: RingtoneManager.TYPE_ALARM));
					}
				}
				break;
		}
		// Clear settings request
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * Starts a fresh expansion of the playlist from the resource arrays. The result arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		// Request the playlist manager to expand the playlist
		// We will handle the completion event in the PlaylistManagerReceiver class.
		Intent loadPlaylistIntent = new Intent("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549539_PlaylistManager.class)
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549539_track_titles)
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549539_track_descriptions)
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549539_track_types)
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549539_track_files)
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549539_playlist.json")
				.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
				;
		// Built with the same id, source, modes and owner as the non-expandable path in onCreate.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio549539/playlist_992030_841869_549539";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Handed over through a static slot before the service starts, so it is in place when the
		// EXPAND action runs.
		Audio549539_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(loadPlaylistIntent);
		// Turn on the spinner
		updateRefreshMenu();
	}

	/**
	 * The seek bar is looked up again on every call, because onStop clears the reference.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls stay active only while the service holds our playlist. Otherwise the
			// display is reset to "no track".
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no title view is cached yet or the
					// current text is missing or the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int current = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00.
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress updater, which reschedules itself while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Seeking reaches the service only
				// while our playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not our playlist, or no service: everything is reset and the list redrawn so no
				// row shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The save completes asynchronously. The playlist goes through the PlaylistManager's static
	 * pending slot, which expandPlaylist() also uses.
	 */
	private void savePlaylist() {
		// Request the playlist manager to save the playlist
		// We will handle the completion event in the PlaylistManagerReceiver class.
		Intent savePlaylistIntent = new Intent("com.selratia.falah_masridi.Audio549539.PlaylistManager.action.SAVE", null,
				this, Audio549539_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549539_playlist.json");
		// Hand the playlist to the manager directly
		Audio549539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * True only when the service is bound and its playlist matches ours.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Saves the scroll position and the player state to the activity's private preferences.
	 * refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; the top is used instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Save the list scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Save UI player state
						editor.putString("playerState", playlist.playerState.name());
						// -1 is stored as is when there is no current track.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 (Build.VERSION_CODES.M) the permission is granted at install time, so the
	 * answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			canWriteSettings = Settings.System.canWrite(this);
		}else{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * For context menu items, the item id is the track position and the group id the action.
	 * onCreateItemContextMenu adds them the same way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An id of -1 carries no position and goes to the parent.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			case 6: {
				// Show Track Info dialog
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog starts the lookup
						// for pendingItem.
						showDialog(TRACK_INFO_INDETERMINATE_DIALOG);
					}
				}
				break;
			}
			case 1: {
				// Set as Ringtone
				if (ringtoneEnabled) {
					// The write-settings permission is asked for first. Once it is held, the
					// storage permission is requested.
					if (canWriteSettings()) {
						requestStoragePermission(SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(SETTINGS_PERMISSION_REQUEST_FOR_RINGTONE, position);
					}
				}
				break;
			}
			case 2: {
				// Set as Notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS, position);
					} else {
						requestWriteSettingsPermission(SETTINGS_PERMISSION_REQUEST_FOR_NOTIFICATIONS, position);
					}
				}
				break;
			}
			case 3: {
				// Set as Alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SETTINGS_PERMISSION_REQUEST_FOR_ALARMS, position);
					} else {
						requestWriteSettingsPermission(SETTINGS_PERMISSION_REQUEST_FOR_ALARMS, position);
					}
				}
				break;
			}
			case 4: {
				// Share the selected track
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String subject = getListeningText(item2);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				// Download the selected web-based file and play it when done
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Separate request codes keep the play PendingIntent and the playlist-load
						// PendingIntent from replacing each other. Both target services, with the
						// same flags.
						int notificationRequestId = IdGenerator.next();
						Playlist noti = playlist;
						String title = item2.title;
						Intent notification = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
						notification.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", position);
						notification.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
						if (noti != null) {
							notification.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", noti.id);
						}
						notification.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549539_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							notification.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
						}
						// Lets the play request reload this activity's saved playlist file when
						// the service needs it.
						Intent playlistIntent = Audio549539_PlaylistManager.newLoadIntent(this, "Audio549539_playlist.json");
						notification.putExtra(
								"com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent pendingNotification = PendingIntent.getService(this, notificationRequestId, notification, 0);
						// Nothing is downloaded if the play intent cannot be wrapped.
						if (pendingNotification == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With a bound cache service the call is direct. Otherwise the same
						// request goes through an intent with AUTOPLAY set.
						if (audioCacheService != null) {
							// Get and play the file immediately
							audioCacheService.download(item2.uri, false, true, pendingNotification);
						} else {
							Intent cacheService = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item2.uri);
							// Play the file once downloaded
							cacheService.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
							cacheService.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", pendingNotification);
							startService(cacheService);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				// Start caching the selected file if it is web-based
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Defer to AudioCacheService using the specified URI
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item2.uri);
						} else {
							Intent cacheService = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item2.uri);
							// Prevent auto-playing the file when downloaded
							cacheService.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
							startService(cacheService);
						}
					}
				}
				break;
			}
			case 13: {
				// Immediately stop downloading the file
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, like stop below, only reaches the service when it is playing our playlist and
			// the position is playable.
			case 16: {
				// Pause the selected track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				// Stop the selected track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				// Rewind the selected track
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// For the track in the service, playback seeks to the start and the stored
					// progress is reset. For any other track only the stored progress is reset,
					// and that needs a cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// With a bound cache service the deletion is direct; otherwise it goes through a
			// DELETE intent.
			case 19: {
				// Delete the cached file
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item2.uri);
						} else {
							Intent cacheService = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item2.uri);
							startService(cacheService);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return (true);
	}

	@Override
	protected void onDestroy() {
		// Stops a track-info lookup so its callback does not post to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Release service reference
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				// Check if we were requesting permission, and continue processing the request
				if (canWriteSettings()) {
					// Continues only with a complete pending request. The storage step then
					// consumes or clears it.
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestExtra);
					}
				} else {
					// Write settings permission not granted
					// Cancel pending request.
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved every time the screen is left.
		savePlaylistState();
		// Allow service reference to be released
		retainingInstance = false;
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while a lookup is running. onCreate treats its presence as "loading track
		// info".
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Save the stream whose status page came back bad, to avoid popping up useless messages again
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		// The keys written here must match the reads in onCreate.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is on screen. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read on every start, so a changed preference applies at once.
		playerType = PodcastPreferences.getPlayerType(this);
		// Start & bind the Audio Service if it's not already running.
		if (!serviceBound && !serviceBinding) {
			// Make sure we only bind the service once.
			serviceBinding = true;
			// Both flags are checked so a bind already pending from playTrack is not repeated.
			Intent serviceIntent = new Intent("com.selratia.falah_masridi.audio.action.START", null,
					this, AudioService.class);
			// The START intent carries a player type of 0.
			serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind the audio cache service too.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Set up the broadcast receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
			// Indicate the "now playing" text display has changed.
			filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			// Indicate the state of the elapsed audio has changed.
			filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
			// Indicate the current track has changed.
			filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
			// Become aware of any errors returned by the Audio Service.
			filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are registered once per start and set to null in onStop, so the next start
			// registers them again.
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Set up the set ringtone broadcast receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
			// Indicate an error has occurred setting the ringtone.
			filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Set up the audio cache service broadcast receiver.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Set up the playlist manager broadcast receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// Indicate that the playlist was not loaded.
			filter.addAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			// Indicate that the playlist was saved.
			filter.addAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			// Indicate that the playlist manager has expanded the playlist
			filter.addAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			// Indicate an error has occurred loading or saving the playlist.
			filter.addAction("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the service connects, so the controls first show the reset state.
		// onServiceConnected refreshes them again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if expandable
		if (playlistExpandable && !Audio549539_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while a save is already in progress.
			savePlaylist();
		}

		// Stop the cache synchronization task
		if (cacheTask != null) {
			// The cache task holds activity fields, so it is cancelled before the services are
			// unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind the service when shutting down.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			// Make sure we can re-bind if we come back.
			serviceBound = false;
			// Both flags are cleared so onStart binds again.
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		// Stop listening for messages from the Audio Service!
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Stop listening for messages from the Set Ringtone Service!
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Stop listening for messages from the Playlist Manager!
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Stop the blink timer; it starts again when the service reconnects on a paused track.
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped here and looked up again on the next use.
		trackTitleView = null;
		seekBar = null;
		// Ensure the spinner is hidden when not using it
		hideRefreshMenu();
	}

	/**
	 * Handles all the control buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Perform action on clicks.
			if (id == R.id.play) {
				// Play hands our playlist to the service and starts the current index, or index 0
				// when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int position = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", position);
					intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds our playlist, prev and next go to the service. Otherwise
				// only the local current track moves, and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {

					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * The blinker is stopped only once the time view has been found, so the text is never left
	 * hidden.
	 */
	private void stopBlinking() {
		// Stop blinking and leave the current time visible
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. The chain ends on the first
	 * tick after playback stops, or once the seek bar reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Returning to an expandable playlist re-runs the step it last reached: an EXPANDED status
	 * expands again, and a SAVED status reloads a file up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio549539_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The text color goes to
	 * applyThemeColor, where -1 means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * whichView is the track position. Each entry uses the action as its group and the position as
	 * its id, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int whichView) {
		if (playlist != null) {
			// No menu entries are added for a position outside the playlist.
			if (playlist.isValidIndex(whichView)) {
				AudioItem trackItem = playlist.getItem(whichView);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(6, whichView, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices with telephony, matching the check in
				// setAsSound.
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, whichView, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, whichView, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, whichView, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, whichView, 0, R.string.audio_context_menu_share);
				}
				// The download items, handled in onContextItemSelected, are offered for tracks that
				// can be downloaded; the cancel item while its download is queued or under way, and
				// the delete item once the cache service holds the track.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					menu.add(11, whichView, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, whichView, 0, R.string.audio_context_menu_download);
					if (audioCacheService != null && audioCacheService.canCancelDownload(trackItem.uri)) {
						menu.add(13, whichView, 0, R.string.audio_context_menu_cancel_download);
					}
					if (audioCacheService != null && audioCacheService.containsItem(trackItem.uri)) {
						menu.add(19, whichView, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549539_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The refresh item is kept only when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Show refresh button only if refresh action is enabled
		if (refreshNeeded){
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the spinner if requested
			if (progressWanted) {
				// Starts a spinner that was requested before this menu existed.
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	/**
	 * Prepare custom options menu before it is shown each time
	 * @param menu Activity menu object.
	 * @return Whether to display the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int checkedMenuItemId;
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedMenuItemId = R.id.shuffle_mode_off;
				} else {
					checkedMenuItemId = R.id.shuffle_mode_on;
				}
                MenuItem item = submenu.findItem(checkedMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int checkedMenuItemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case ALL_TRACKS:
						checkedMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedMenuItemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						checkedMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(checkedMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	// Dialog identifiers used with showDialog and onCreateDialog/onPrepareDialog.
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_INDETERMINATE_DIALOG = 3;

	/**
	 * Dialog 2 shows track info and dialog 3 the lookup progress. showTrackInfo and
	 * onContextItemSelected use these numbers as literals.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog prog;
		switch(id) {
			// Dialog showing the track information.
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				// Create the track information dialog
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {
												// Closing the dialog either way clears the flag, so
												// it is not shown again after recreation.
												showingTrackInfo = false;
											}
										}
								)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										}
								)
								;
				dialog = builder.create();
				break;
			}

			// Progress dialog displayed while getting track information.
			case TRACK_INFO_INDETERMINATE_DIALOG: {
				prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the running lookup and
								// discards the dialog, so the next lookup builds a fresh one.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(TRACK_INFO_INDETERMINATE_DIALOG);
								}
							}
						}
				);
				dialog = prog;
				break;
			}

			default:
				// No dialog created
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	/**
	 * Prepare a dialog before it is shown each time
	 *
	 * @param id     This is the ID value supplied to {@link #showDialog(int)}.
	 * @param dialog This is the object created by {@link #onCreateDialog(int)}.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, so the text is refreshed from the track fields each time.
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
								: getString(R.string.track_has_no_title));
					}
					// Set the artist text
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = trackInfoView.findViewById(R.id.artist_text);
					// Each section and its heading and divider are hidden when the value is null
					// or empty. Artist, album and year are always empty after updateTrackInfo.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Set the album text
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Set the year text
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Set the ShoutCast text
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Set the description text
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore scroll position of the dialog
							ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scroll = scrollView;
								// Posted so the scroll runs after the text has been laid out. Only
								// sections with a description restore the position.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case TRACK_INFO_INDETERMINATE_DIALOG: {
				// Get information about the selected track
				final AudioItem item = pendingItem;
				// The lookup starts whenever the progress dialog is prepared, which includes its
				// restoration after recreation.
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried only when its url differs from the last one
						// that returned bad HTML. Otherwise empty info is shown straight away.
						if (isNewBadStreamUri(item.uri)) {
							this.pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio549539_StreamTrackListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// Skip querying a stream that returned bad html before
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoCallback callback = new Audio549539_TrackInfoCallback(this, item);
						// Assets open from the playlist folder. For example, folder "music" and
						// uri "a.mp3" give "music/a.mp3"; with no folder, the uri is used as it
						// is.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								// Use the string as a filename inside the playlist folder
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch(IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened, empty info is shown rather than
								// leaving the progress dialog up.
								pendingTask = null;
								this.pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(
											new Runnable() {
												@Override
												public void run() {
													showTrackInfo(item, TrackInfo2.empty());
												}
											}
									);
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to get information for; close the progress dialog
					if (uiHandler != null) {
						// Posted, so the dialog is removed after showDialog finishes.
						uiHandler.post(new Audio549539_ShowTrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			default: {
				// No dialog
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId())
		{
			// The shuffle items are not marked handled, so the parent also receives them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			// Always shows a "no current track" notice.
			case R.id.goto_current_track:
				// Scrolls the list to the current track, if there is one.
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.stop:
				isHandled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
			{
				// Refresh the playlist when the refresh item is selected
				savePlaylistState();
				// The list position is saved first so the refreshed list reopens at the same row.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
			case R.id.share:
			{
				String subject = "";
				// Shares the service's current title and, when isWebLink() allows, its uri. Without
				// a track it falls back to the playlist's current item, then to the app title.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isWebLink()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = getListeningText(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT , subject);
				startActivity(shareIntent);
				isHandled = true;
				break;
			}
		}
		// Items not handled above go to the parent.
		if (!isHandled) {
			if (super.onOptionsItemSelected(item)) {
				return (true);
			}
			return (false);
		}
		return (true);
	}

	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			// Start the spinner
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// progressWanted is true when the menu item does not exist yet, so onCreateOptionsMenu
		// starts the spinner later.
		progressWanted = (refreshMenuItem == null);
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			// Stop the spinner
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels a spinner request still waiting for the menu.
		progressWanted = false;
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			// Skip events when another playlist is playing
			if (!isCurrentPlaylistPlaying()) {
				// Every event is dropped while the service holds a different playlist.
				return;
			}
			// Update the player state
			if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(intentName)) {
				String stateName = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
				intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					default:
						break;
					case Stopped:
						// Display no audio UI on track stop
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped track blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Blink the current time while paused
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(intentName)) {
				// Update the seek position on the music file.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				String nowPlayingText = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Once the service has stopped, new text is blanked unless the title already
					// reads no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					// Empty or missing text shows the no_track placeholder.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(intentName))
			{
			}
			else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(intentName)) {
				String errorMessage = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(intentName))
			{
			}
			else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(intentName)) {
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
				// Get new playlist from the Playlist Manager.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// isPlaying is captured before the playlist is replaced. It records whether the
				// service had no list or held the old one. Repeat and shuffle come from
				// preferences, not from the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio549539_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new list replaces ours before syncPlaylist, so that method compares the
					// service against it.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// Save the current list to the local playlist file
					savePlaylist();
					// Sync the service immediately to avoid reverting to old list
					if (isPlaying) {
						// Repeats the handover so the service does not go back to the previous
						// list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
				// A playlist that could not be loaded is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
				// Use the expanded playlist
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Same steps as the load path, except the result is not saved here, and the
				// spinner is hidden afterwards whether or not a playlist arrived.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio549539_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// Sync the service immediately to avoid reverting to old list
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hide the spinner
				hideRefreshMenu();
			} else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
			} else if ("com.selratia.falah_masridi.Audio549539.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String playlistStatus = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws when STATUS is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch(status) {
						default:
							break;
						case ERROR_EXPANDING:
							// Hide the spinner
							hideRefreshMenu();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	};

}
