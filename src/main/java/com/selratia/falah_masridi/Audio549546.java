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

public class Audio549546
	extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	/**
	 * @return the prefix for event names in this class, which is the activity
	 * name (in all lower case) followed by "_event".
	 */
	private static final String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// Before API level M no runtime grant exists for writing system settings, so true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		// Consider the ringtone to be enabled if the device has no telephony
		// manager.
		final TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null manager counts as telephony present, so the ringtone option stays offered. Only a
		// device reporting PHONE_TYPE_NONE is treated as having none.
		return (telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation()
	{
		// Without the refresh item the request is remembered in progressWhenReady.
		// onCreateOptionsMenu starts it once the item exists, and the flag is saved in the
		// instance state so it survives recreation.
		boolean startPending = false;
		if (refreshMenuItem != null)
			{
			// Start the animation.
			MenuItemCompat.expandActionView(refreshMenuItem);
			}
		else
			{
			// The menu item does not exist yet, so start it when it is created.
			startPending = true;
			}
		progressWhenReady = startPending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		// Clearing the pending flag stops a later onCreateOptionsMenu from restarting the
		// animation.
		progressWhenReady = false;
	}

	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean timeVisible = false;
	private int permissionRequestCode = -1; // set to the requestCode passed to requestPermissions()
	private int permissionRequestType = -1;

	int themeColor = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playFirstOnConnect;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private String statusText;

	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	private final Handler handler = new Handler();

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
		@Override public final void run()
			{
			// Nothing blinks until setCurrentTimeText or stopBlinking has a time view to work on.
			if (currentTimeView != null)
				{
				// Turn the current time field on or off.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				// Toggled after use. Starting from false, the ticks go hidden, shown, hidden, and
				// so on.
				timeVisible = !timeVisible;
				}
			}
		});

	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private LocalBroadcastManager localBroadcastManager;
	private PendingTask cacheBinding;

	// Constants for the track info dialog.
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		   trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;

	// The AudioItem object, not just its URL, that has been clicked for the track info.
	AudioItem pendingItem;

	TrackInfoTask pendingTask;
	volatile String lastBadStreamUri;

	private AudioCacheService audioCacheService;

	//==================================================================================================
	// ServiceConnection
	//==================================================================================================
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
		// Callback for when AudioService is connected.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Set up the UI elements for the playback state.
			refreshPlaybackUi();

			// Start the blink timer if we are paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
				if (blinkTimer != null)
					blinkTimer.start();
				}

			// Make sure this instance's list matches the AudioService's list.
			if (playlist != null && audioService != null)
				{
				final Playlist localPlaylist = audioService.getPlaylist();
				// A service with no list or an empty one is given this activity's list. A service
				// holding a different, non-empty list keeps it.
				if (localPlaylist != null && localPlaylist.size() != 0)
					{
					// When the lists match, this activity adopts the service's list object, so
					// both share one current index and state. The adapter is pointed at the same
					// object.
					if (playlist.matches(localPlaylist))
						{
						playlist = localPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(localPlaylist);
						}
					}
				else
					{
					// The AudioService has no list yet, so give it our list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					}

				// autoPlayTrack takes precedence over playFirstOnConnect. Both are cleared after
				// one use, so a later reconnect doesn't start playback again.
				if (autoPlayTrack >= 0)
					{
					// Start playback of the requested track.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					}
				else if (playFirstOnConnect)
					{
					// Play the first track.
					playTrack(0);
					playFirstOnConnect = false;
					}
				}

			// Update the indicators from the saved modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
			{
			serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio549546_cache.dat");

			// Sync the cache state to the playlist state.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549546.this;
			cacheSyncTask.execute();
			}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
			{
			cacheServiceBound = false;
			cacheBinding = null;
			}
		};

	//==================================================================================================
	// Receivers
	//==================================================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			// Broadcasts are dropped while the service plays another list, so its state and
			// position never show on this list's controls.
			if (!isPlayingThisPlaylist())
				return;

			// The AudioService changed state.
			if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action))
				{
				final String state = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
				intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for a name that isn't a PlaybackState.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
					{
					case Preparing:
						{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
						}
					case Stopped:
						{
						// onStop nulls seekBar, so it may need looking up again here.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						// Reset the seek bar to the start.
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// A title showing the no-track text is kept. Any other title is cleared on
						// stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
						}
					case Playing:
						{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						}
					case Paused:
						{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
						}
					}

				// Inform the adapter that the state is changing so it can update its rows.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so the row states follow the service.
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
				}

			// The AudioService changed the seek position.
			if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action))
				{
				// Position updates are ignored until the seek bar has been found.
				if (seekBar != null)
					{
					final int seekPosition = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
			// The text describing the currently playing track has changed.
			else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String nowPlaying = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the title already shows the no-track
				// string.
				if (nowPlaying != null && nowPlaying.length() != 0)
					{
					// If the player has stopped, override the "listening to..." text.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
										   statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						nowPlaying = "";
						}
					}
				else
					{
					nowPlaying = getString(R.string.no_track);
					}
				setTrackTitle(nowPlaying);
				}
			else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action))
				{
				final String message = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it is.
				if (message != null)
					setTrackTitle(message);
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
			else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Replace the AudioService's list only if it has none or has this instance's list.
				boolean isPlayingList = (audioService != null &&
											(audioService.getPlaylist() == null ||
											 audioService.getPlaylist().matches(playlist)));

				// Retain the shuffle and repeat modes since they are not saved in the file.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				// These are read, like isPlayingList above, before the field is reassigned. Both
				// getters fall back to the playlist's fields when there are no preferences, so
				// reading them after the swap could return the new list's values.
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				// Replace this instance's list.
				final Playlist list = Audio549546_PlaylistManager.getLoadedPlaylist();
				if (list != null)
					{
					playlist = list;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Replace playlist in AudioService.
					syncPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write the new playlist to file.
					savePlaylist();

					// Uses the match taken before the swap. A service that held the old list, or
					// none, is handed the new one here even when syncPlaylistToService returned
					// early.
					if (isPlayingList)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					refreshPlaybackUi();

					// Start the blink timer if we are paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (blinkTimer != null)
							blinkTimer.start();
						}
					}

				return;
				}
			// If no saved playlist was loaded, expand the playlist.
			else if ("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// expandPlaylist starts the refresh animation. The PLAYLIST_EXPANDED branch or an
				// ERRONG_EXPANDING error stops it.
				expandPlaylist();
				}
			else if ("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Replace the AudioService's list only if it has none or has this instance's list.
				boolean isPlayingList = (audioService != null &&
										(audioService.getPlaylist() == null ||
										 audioService.getPlaylist().matches(playlist)));

				// Retain the shuffle and repeat modes since they are not saved in the file.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				// Replace our list.
				final Playlist list = Audio549546_PlaylistManager.getLoadedPlaylist();
				// Unlike PLAYLIST_LOADED there is no savePlaylist call here. expandPlaylist asks
				// the manager to save after expanding.
				if (list != null)
					{
					playlist = list;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Replace playlist in AudioService.
					syncPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingList)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				// Stops the animation even when no list came back, so a finished expand never
				// leaves the refresh item spinning.
				stopRefreshAnimation();
				}
			else if ("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			// An error occurred, so a playlist was not loaded, saved or expanded.
			else if ("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.ERROR".equals(action))
				{
				final String statusStr = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
				if (statusStr != null)
					{
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
						{
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						// Only expanding runs the refresh animation, so only its failure stops it.
						// Load and save errors change nothing on screen.
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

	/**
	 * Replaces the playlist in AudioService with the given list, keeping the service's
	 * current track selected in the new list.
	 *
	 * @param list the new list.
	 */
	private void syncPlaylistToService(Playlist list)
		{
		if (audioService != null && list != null)
			{
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
				{
				Playlist.prepare();
				// The comparison uses the field, not the parameter. Both callers assign the new
				// list to the field before calling, so a service already holding that list skips
				// the track lookup and only gets the playback state copied below.
				if (!serviceList.isEqualTo(playlist))
					{
					// A service list that doesn't match the new list belongs to another playlist.
					// It is left in place, and the method returns before setPlaylist, so the
					// service keeps playing what it had.
					if (!serviceList.matches(list))
						return;

					// Find the service's current track in the new list.
					int index = serviceList.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list,
					// first as an object and then by URL, so a reloaded list with new item objects
					// still finds the track.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
						{
						final AudioItem current = audioService.getCurrentItem();
						if (current != null)
							{
							index = list.indexOf(current);
							if (index == -1)
								index = list.indexOfUri(current.uri);
							}
						else
							{
							index = -1;
							}
						}
					// An index that wasn't found stays -1, and the new list keeps its own current
					// index.
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
					}
				// Carries the service's playback state onto the new list so its rows show the same
				// state after the swap.
				list.playerState = audioService.getState();
				}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
			}
		}

	private boolean cacheFileExists(String fileName)
		{
		// False when the cache service is unbound or the name is null or empty, so the sync treats
		// such items as having no file.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			   new File(audioCacheService.getFilePath(fileName)).exists();
		}

	private void applySoundWithPermission(int requestCode, int rowIndex)
		{
		// The code and row are kept in fields because the answer arrives later in
		// onRequestPermissionsResult or onActivityResult, and neither receives the row. Every path
		// resets both to -1 when done.
		permissionRequestCode = requestCode;
		permissionRequestType = rowIndex;

		if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED)
			{
			// Permission is not granted. Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
											 Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Explain to the user why we need to write to external storage.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
							{
							@Override public final void onClick(DialogInterface dialogInterface, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										// The result will be received in onRequestPermissionsResult().
										ActivityCompat.requestPermissions(Audio549546.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										{
										permissionRequestCode = -1;
										permissionRequestType = -1;
										break;
										}
									default:
										{
										permissionRequestCode = -1;
										permissionRequestType = -1;
										break;
										}
									}
								}
							},
							new DialogInterface.OnCancelListener()
								{
								@Override public final void onCancel(DialogInterface dialogInterface)
									{
									permissionRequestCode = -1;
									permissionRequestType = -1;
									}
								});
				}
			else
				{
				// No explanation needed; request the permission. The result will be
				// received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				}
			}
		else
			{
			// Permission has already been granted, so proceed.

			switch (requestCode)
				{
				// Request codes follow the context-menu groups: 1 ringtone, 2 notification sound,
				// 3 alarm sound.
				case 1:
					{
					setItemAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					}
				case 2:
					{
					setItemAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}
				case 3:
					{
					setItemAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
					break;
					}
				}
			permissionRequestCode = -1;
			permissionRequestType = -1;
			}
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// requestCode is the one passed to requestPermissions, so 1 to 3 map as in
		// applySoundWithPermission. The row comes from permissionRequestType.
		switch (requestCode)
			{
			case 1:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// The user granted permission to save the file now, so save it.
					setItemAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
					}
				break;
				}
			case 2:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// The user granted permission to save the file now, so save it.
					setItemAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
				}
			case 3:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// The user granted permission to save the file now, so save it.
					setItemAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
					}
				break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

		// Cleared for every code, including those handed to super.
		permissionRequestCode = -1;
		permissionRequestType = -1;
		}

	/**
	 * Asks the user to allow this app to modify system settings. The result is
	 * handled in onActivityResult().
	 */
	private void requestWriteSettingsPermission(int requestCode, int rowIndex)
		{
		permissionRequestCode = requestCode;
		permissionRequestType = rowIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
								// 50 is the code onActivityResult checks to recognise the return
								// from the system settings screen.
								startActivityForResult(intent, 50);
								break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
								{
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
								}
							default:
								{
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
							{
							permissionRequestCode = -1;
							permissionRequestType = -1;
							}
						});
		}

	/**
	 * Shows a popup dialog containing information about the current or selected track.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
		{
		// The pending fields are cleared at once. The dialog work is posted to the handler and
		// runs after the current message.
		pendingTask = null;
		pendingItem = null;

		final Handler handler = this.handler;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override public final void run()
					{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String description = "";
					// Compared by reference, so only the shared empty instance counts as no info.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
						{
						final String lineFeed = System.getProperty("line.separator");
						final String musicTitle = trackInfo.getSongTitle();
						// For example, item title "Radio" with song title "Song" gives "Radio",
						// two line separators, then "Song". An empty song title leaves just
						// "Radio".
						trackInfoTitle = (musicTitle.length() > 0) ? (item.title + lineFeed + lineFeed + musicTitle) : item.title;
						// status is read as a flag, and any non-zero value shows as online.
						description = getString(trackInfo.status != 0 ?
											   R.string.metadata_status_online :
											   R.string.metadata_status_offline) + lineFeed +
													getString(R.string.metadata_current_listeners,
															trackInfo.currentListeners,
															trackInfo.uniqueListeners) + lineFeed +
													getString(R.string.metadata_peak_listeners,
															trackInfo.peakListeners) + lineFeed +
													getString(R.string.metadata_max_listeners,
															trackInfo.maxListeners) + lineFeed +
													getString(R.string.metadata_bitrate,
															trackInfo.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						}
					trackInfoShoutcast = description;
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastStreamUri(item.uri);
					}
				});
			}
		}

	/**
	 * Sets the shuffle mode for this activity. Also sets it in the AudioService's playlist.
	 *
	 * @param mode the new mode.
	 * @param toastMsg the text to show in a brief popup, or null or the empty string to 
	 *		 not show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
		{
		// Update the list in the activity.
		if (playlist != null)
			{
			// Turning shuffle on reshuffles this list every time. Switching to sequential only
			// changes the mode and keeps the current order.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}

		// Update the list in the service.
		Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
		if (list != null)
			{
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
				// Only shuffle the service's list if it differs from this activity's list.
				if (playlist == null || !list.hasSameOrder(playlist))
					{
					// A service list with the same content as this activity's list is not shuffled
					// a second time here.
					list.shuffle();
					}
				}
			}

		updateShuffleIndicator(mode);

		// Save the new shuffle mode in preferences.
		final SharedPreferences pref = getPrefs();
		if (pref != null)
			{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
				{
				// Stored by enum name. getShuffleMode reads it back with valueOf, so renaming a
				// constant makes an old stored value throw.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
		}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
		{
		// Update the list in the service.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// Update the list in the activity.
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Save the new repeat mode in preferences.
		final SharedPreferences pref = getPrefs();
		if (pref != null)
			{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
		}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
		{
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			{
			int color;
			switch (mode)
				{
				case SEQUENTIAL :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the drawable the button already has and only recolors it.
				case SHUFFLE :
					color = activeColor;
					break;
				default :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
		{
		final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			{
			int color;
			switch (mode)
				{
				case OFF :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	private void showToast(String text)
		{
		if (text != null && text.length() > 0)
			{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
		{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
		}

	//==================================================================================================
	// Listeners
	//==================================================================================================

	@Override
	public final void onItemClick(int position)
		{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
		{
		// Group ids act as action codes in onContextItemSelected, and the item id carries the row
		// position. The two methods must agree on both.
		if (playlist != null && playlist.isValidIndex(position))
			{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry needs both the flag and telephony. setItemAsSound checks
			// telephony again.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// The download items are offered for tracks that can be downloaded; the cancel item
			// while its download is queued or under way, and the delete item once the track's file
			// is downloaded.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				if (audioCacheService != null && audioCacheService.canCancelDownload(item.uri))
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				if (audioCacheService != null && audioCacheService.isFileCached(item.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}

	@Override
	public void onClick(View view)
		{
		if (view == null)
			return;

		final int id = view.getId();

		if (id == R.id.play)
			{
			// Play needs a bound service. Before the connection a tap does nothing.
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Start playing audio.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service always gets this activity's list before play. With no playlist,
				// index 0 is sent.
				intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.prev)
			{
			// If this playlist is being played, tell AudioService to play the previous track.
			if (isPlayingThisPlaylist())
				{
				final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
				}
			// Otherwise, move the current position back and update the list.
			else if (playlist != null)
				{
				// When not playing this list, only the local current index moves. Nothing starts
				// playing.
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else if (id == R.id.next)
			{
			// If this playlist is being played, tell AudioService to play the next track.
			if (isPlayingThisPlaylist())
				{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				}
			// Otherwise, move the current position forward and update the list.
			else if (playlist != null)
				{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Any mode other than SEQUENTIAL counts as on and toggles to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										  getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					return;
				}
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// If the user granted write-settings access, the stored request is replayed through
		// applySoundWithPermission, which still checks storage permission. Otherwise the stored
		// request is dropped.
		if (requestCode == 50)
			{
			if (canWriteSettings())
				{
				if (permissionRequestCode != -1 && permissionRequestType != -1)
					applySoundWithPermission(permissionRequestCode, permissionRequestType);
				}
			else
				{
				permissionRequestCode = -1;
				permissionRequestType = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	private void setItemAsSound(int rowIndex, int type)
		{
		// Make sure external storage is available.
		final String state = Environment.getExternalStorageState();
		// Storage is checked before any playlist lookup, so a missing medium is reported even for
		// an invalid row.
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			AudioItem item = null;

			// Start the SetRingtoneService with the item and type.
			if (playlist != null)
				{
				item = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;
				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						// Cannot set ringtone to a live stream.
						Toast.makeText(Audio549546.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						}
					// A ringtone cannot be set on a device without telephony.
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
						// Only ringtones need telephony. Notification and alarm sounds are set on
						// any device. The folder sent comes from the playlist, not the item.
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
						}
					else
						{
						final int StringResId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, StringResId, Toast.LENGTH_LONG).show();
						}
					}
				else
					{
					final int StringResId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, StringResId, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				final int StringResId = R.string.error_no_playlist;
				Toast.makeText(this, StringResId, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			String noStorageString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Audio549546.this, noStorageString, Toast.LENGTH_LONG).show();
			}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the row position set in onCreateItemContextMenu. -1 marks an item not
		// built there, which goes to super.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem = null;

		switch (item.getGroupId())
			{
			case 1:
				// A disabled feature still consumes the selection, so it never reaches super.
				if (!ringtoneEnabled)
					return true;

				// Without write-settings access the user is sent to the system screen first. The
				// storage permission is asked for only after returning.
				if (canWriteSettings())
					{
					applySoundWithPermission(1, index);
					}
				else
					{
					requestWriteSettingsPermission(1, index);
					}
				return true;
			case 2:
				if (!notificationEnabled)
					return true;

				if (canWriteSettings())
					{
					applySoundWithPermission(2, index);
					}
				else
					{
					requestWriteSettingsPermission(2, index);
					}
				return true;

			case 3:
				if (!alarmEnabled)
					return true;

				if (canWriteSettings())
					{
					applySoundWithPermission(3, index);
					}
				else
					{
					requestWriteSettingsPermission(3, index);
					}
				return true;

			case 4:
				if (!shareEnabled)
					return true;

				Intent shareIntent = null;
				if (playlist != null)
					{
					final AudioItem share = playlist.getItem(index);
					if (share != null)
						{
						String text = buildNowPlayingText(share);
						if (text.length() == 0)
							{
							final String listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
							text = listeningTo;
							}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
					else
						{
						final int errId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
						}
					}
				else
					{
					final int errId = R.string.error_no_playlist;
					Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
					}
				if (shareIntent != null)
					startActivity(shareIntent);
				return true;

			case 6:
				if (playlist != null)
					{
					final AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null)
						{
						trackInfoItem.type.isLiveStream();
						// pendingItem must be set before showDialog. onPrepareDialog reads it to
						// start the fetch, and posts TrackInfoErrorTask when it is null.
						pendingItem = trackInfoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				return true;

			case 11:
				{
				if (playlist == null)
					return true;

				final AudioItem item2 = playlist.getItem(index);
				if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
					return true;

				// Distinct request codes keep these PendingIntents apart. Android matches
				// PendingIntents without comparing extras, so two play requests for different
				// tracks sharing one code with flags 0 would reuse the first one's extras.
				final int requestCode = IdGenerator.next();

				final Playlist playlist2 = playlist;
				final String itemTitle = item2.title;

				// Create an intent to play the new track
				final Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				if (playlist2 != null)
					playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", playlist2.id);
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549546_PlaylistManager.getActionPrefix());

				// Set the title, if it is not empty.
				if (itemTitle != null && !itemTitle.isEmpty())
					playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", itemTitle);

				// Set the load intent so AudioService can reload this list.
				Intent loadIntent = Audio549546_PlaylistManager.createLoadIntent(this,
																  "Audio549546_playlist.json");
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
												  IdGenerator.next(), loadIntent, 0));

				final PendingIntent pintent = PendingIntent.getService(this, requestCode, playIntent, 0);

				// Send the pending intent to the AudioCacheService, which executes it
				// after the download.
				if (pintent != null)
					{
					// If the cache service is bound, call its download() method directly.
					if (audioCacheService != null)
						{
						audioCacheService.download(item2.uri, false, true, pintent);
						}
					else
						{
						final Intent serviceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(),
																AudioCacheService.class);
						serviceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item2.uri);
						serviceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", pintent);
						startService(serviceIntent);
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
					}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
				}
			case 12:
				{
				if (playlist == null)
					return true;

				AudioItem item_2 = playlist.getItem(index);
				if (item_2 == null || !item_2.isDownloadable() || item_2.type.isLiveStream())
					return true;

				// If the cache service is bound, call its download methods directly.
				if (audioCacheService != null)
					{
					audioCacheService.downloadFile(item_2.uri);
					return true;
					}
				else
					{
					final Intent serviceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(),
															AudioCacheService.class);
					serviceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item_2.uri);
					serviceIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
					startService(serviceIntent);
					return true;
					}
				}
			case 13:
				{
				if (playlist == null || audioCacheService == null)
					return true;

				AudioItem item_3 = playlist.getItem(index);
				if (item_3 == null)
					return true;

				audioCacheService.cancelDownload(item_3.uri);
				}
				return true;
			case 14:
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				{
				if (audioService == null || playlist == null)
					return true;

				// If the item to be paused is not playing, return.
				boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
													 playlist.isCurrentIndex(index);
				// Pause acts only when the service holds this list and the row is playable, so a
				// menu on this list can't pause another list.
				if (!isPlaying)
					return true;

				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
													  audioService.getClass());
				startService(pauseIntent);
				}
				return true;

			case 17:
				{
				if (audioService == null || playlist == null)
					return true;

				// If the item to be stopped is not playing, return.
				boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
													 playlist.isCurrentIndex(index);
				if (!isPlaying)
					return true;

				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
													 audioService.getClass());
				startService(stopIntent);
				}
				return true;

			case 18:
				// Reset the progress of the item to 0.
				if (audioService != null && playlist != null)
					{
					boolean updated = false;

					// For this list's playable row, progress is reset in the service with a seek
					// to 0 and in the cache. For any other row only the cache record is reset, and
					// only when the cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						// Update progress saved by the AudioService.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						updated = true;
						}
					// Not playing, so only update the progress in the cache.
					else if (audioCacheService != null)
						{
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						updated = true;
						}

					// Notify the adapter so it displays the change.
					if (updated)
						{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					}
				return true;

			case 19:
				if (playlist == null)
					return true;

				audioItem = playlist.getItem(index);
				if (audioItem == null)
					return true;

				// If the cache service is bound, use its methods directly.
				if (audioCacheService != null)
					{
					// Bound service: delete directly and return. Unbound: the delete goes as an
					// Intent below.
					audioCacheService.deleteCached(audioItem.uri);
					return true;
					}

				// If the cache service is not bound, call its methods using an Intent.
				Intent serviceIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null,
												  getApplicationContext(),
												  AudioCacheService.class);
				serviceIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
				startService(serviceIntent);
				return true;
			}
		return super.onContextItemSelected(item);
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549546_activity_title);

		// Inflate the music controls.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
			}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = findViewById(R.id.prev);
		if (button!= null) 
			button.setOnClickListener(this); 
		button = findViewById(R.id.next);
		if (button!= null) 
			button.setOnClickListener(this); 
		button = findViewById(R.id.indicator_shuffle);
		if (button!= null) 
			button.setOnClickListener(this); 
		button = findViewById(R.id.indicator_repeat);
		if (button!= null) 
			button.setOnClickListener(this); 

		//===============================================================
		// Display audio items
		//===============================================================
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme color was chosen yet.
		if (themeColor == -1)
			themeColor = AppColors.getThemeColor(this);

		// Restore any instance data that was saved in onSaveInstanceState().
		boolean showingTrackInfoChecker = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			showingTrackInfoChecker = showingTrackInfo;
			// The key spelling must stay the same as in onSaveInstanceState.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was still fetching counts as showing, so the load below gets the same
			// max age as an open dialog.
			showingTrackInfoChecker |= (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		// Get the AutoPlay extras so the service knows what to do after it binds.
		Intent intent = getIntent();
		if (intent != null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}
		// Always false here, so on connect only autoPlayTrack can start playback.
		playFirstOnConnect = false;

		// Only load or create the playlist if PlaylistManager isn't already loading one.
		if (!Audio549546_PlaylistManager.isLoading(this))
			{
			// An expandable list comes from PlaylistManager through a load and its broadcasts. Any
			// other list is built here directly from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549546_track_types,
											R.array.Audio549546_track_files);
			// 86400000 ms is 24 hours. While the track info dialog is being restored, the load is
			// passed 0 instead.
			if (playlistExpandable)
				{
				// Show the refresh button.
				needRefreshAction = true;

				// Load the saved playlist.
				loadPlaylist((showingTrackInfo || showingTrackInfoChecker) ? 0L : 86400000L);
				}
			else
				{
				// Create a new playlist from arrays in resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same key string as in expandPlaylist, and the two must stay equal.
				expander.path = "Audio549546/playlist_992030_841869_549546";
				expander = expander.withResources(this, R.array.Audio549546_track_files,
														R.array.Audio549546_track_titles,
														R.array.Audio549546_track_descriptions,
														R.array.Audio549546_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Set the adapter for the RecyclerView.
				refreshList();
				}
			}
		else
			{
			// The manager is already loading. On a restore, playlistExpandable and
			// needRefreshAction came from the bundle, so they are only computed on a fresh start.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549546_track_types,
													R.array.Audio549546_track_files);
				needRefreshAction = playlistExpandable;
				}

			// If PlaylistManager is expanding playlist, start the refresh animation.
			if (Audio549546_PlaylistManager.isExpanding(this))
				{
				// If the menu isn't created yet, this only sets the pending flag that
				// onCreateOptionsMenu acts on.
				startRefreshAnimation();
				}
			}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Sets the colors of the control views from the theme.
		applyThemeColor(-1);
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			case DIALOG_TRACK_INFO :
				{
				// Kept in a field because onPrepareDialog fills this view on every show and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
							{
							// Clearing the flag stops onPrepareDialog from refilling the view and
							// stops the dialog from being saved as open.
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						});
				return builder.create();
				}
			case DIALOG_GETTING_TRACK_INFO :
				{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// Cancel the pending track info task.
						if (pendingTask != null)
							{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;
				}
			default :
				return super.onCreateDialog(id);
			}
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		switch (id)
			{
			case DIALOG_TRACK_INFO :
				{
				// The reused view is filled only while the info should show.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					{
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
															trackInfoTitle :
															getString(R.string.track_has_no_title));
					}

				// Only show artist heading and text if there is any.
				View infoView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text show only when its text is non-empty.
				// showTrackInfo always sets artist, album and year to empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				// Only show album heading and text if there is any.
				infoView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				// Only show year heading and text if there is any.
				infoView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				// Only show Shoutcast heading and text if there is any.
				infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				// Only show description heading and text if there is any.
				infoView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
						{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							// Posted so the scroll runs after the new text has been laid out.
							// Before layout there is nothing to scroll to.
							scrollView.post(new Runnable()
								{
								@Override public final void run()
									{
									scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				else
					{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
				// The fetch starts here rather than in onCreateDialog because this runs on every
				// showDialog, while the dialog object may be reused.
				final AudioItem item = pendingItem;
				if (item == null)
					{
					if (handler != null)
						handler.post(new TrackInfoErrorTask(this));
					return;
					}

				// Files and assets are read locally. Only live streams go through the stream task
				// below.
				if (!item.type.isLiveStream())
					{
					pendingItem = item;
					final TrackInfoReadyCallback trackListener = new TrackInfoReadyCallback(this, item);
					if (item.isAsset())
						{
						final AssetInfoTask assetTask = new AssetInfoTask(trackListener);
						pendingTask = assetTask;
						try
							{
							String fileName = item.uri;
							// Asset names are relative to the playlist's folder when it has a
							// non-empty one. For example, folder "audio" and url "a.mp3" open
							// "audio/a.mp3".
							final String assetsFolder = playlist != null ? playlist.folder : null;
							if (assetsFolder != null && !"".equals(assetsFolder))
								fileName = assetsFolder + "/" + fileName;

							final AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
							}
						catch(IOException e)
							{
							e.printStackTrace();
							// On failure both pending fields are cleared and an error runnable is
							// posted, so the progress dialog is not left waiting for a task that
							// never ran.
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new TrackInfoFallbackTask(this, item));
							}
						}
					else
						{
						final FileInfoTask fileTask = new FileInfoTask(trackListener);
						pendingTask = fileTask;
						fileTask.execute(item.uri);
						}
					return;
					}

				// A URL equal to lastBadStreamUri is not fetched again. The dialog shows empty stream
				// info instead.
				if (isDifferentFromLastStreamUri(item.uri))
					{
					pendingItem = item;
					final StreamTrackListener listener = new StreamTrackListener(this, item);
					final StreamInfoTask streamTask = new StreamInfoTask(listener);
					pendingTask = streamTask;
					streamTask.execute(item.uri);
					return;
					}
				else
					{
					// The same URL failed before, so show empty track info.
					showTrackInfo(item, TrackInfo2.empty());
					return;
					}
				}
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		final MenuInflater inflater = getMenuInflater();

		// Inflate this activity's menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the Share menu item.
		if (shareMenuVisible)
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

		// Show or hide the Refresh menu item.
		if (needRefreshAction)
			{
			// refreshMenuItem stays null when refresh is hidden. Start and stop then only touch
			// the pending flag.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the animation if it was requested before the menu existed.
			if (progressWhenReady)
				startRefreshAnimation();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, true);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean previouslyHandled = false;
		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				// Scrolls the list to the current track, if there is one.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				previouslyHandled = true;
				break;

			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				previouslyHandled = true;
				break;

			case R.id.share:
				{
				// Build default text.
				String text = "";
				// Prefers the service's current track. The playlist's current item is used only
				// when the service has nothing loaded.
				if (audioService != null && audioService.isPrepared())
					{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					final AudioItem share = audioService.getCurrentItem();
					if (share != null && share.isWebLink())
						{
						if (text.length() > 0)
							text += " ";

						final String url = share.uri;
						text += url;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					text = buildNowPlayingText(playlist.getCurrentItem());
					}

				if (text.length() == 0)
					{
					final String listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
					text = listeningTo;
					}

				// Create the intent.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				// Send the intent.
				startActivity(intent);

				previouslyHandled = true;
				break;
				}

			case R.id.stop:
				if (audioService != null)
					{
					// Stop the AudioService.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				previouslyHandled = true;
				break;

			// Set shuffle mode for AudioService and this activity.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items are reported as unhandled, so super also receives them.
				previouslyHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				previouslyHandled = false;
				break;

			// Set repeat mode for AudioService and this activity.
			case R.id.repeat_mode_all:
				// Repeat items count as handled only with a playlist. Otherwise they fall through
				// to super.
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					previouslyHandled = true;
					}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					previouslyHandled = true;
					}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					previouslyHandled = true;
					}
				break;

			default:
				previouslyHandled = false;
				break;
			}

		if (!previouslyHandled)
			{
			if (super.onOptionsItemSelected(item))
				{
				return true;
				}
			else
				{
				return false;
				}
			}

		return true;
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Check the shuffle mode item that matches the current shuffle mode.
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
			{
			final SubMenu menuItem = parentItem.getSubMenu();
			if (menuItem != null)
				{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				final int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
									  R.id.shuffle_mode_off :
									  R.id.shuffle_mode_on;
				final MenuItem item = menuItem.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
				}
			}

		// Check the repeat mode item that matches the current repeat mode.
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
			{
			final SubMenu menuItem = parentItem.getSubMenu();
			if (menuItem != null)
				{
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				int checkedId;
				switch(repeatMode)
					{
					case ALL_TRACKS :
						checkedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK :
						checkedId = R.id.repeat_mode_single;
						break;
					case OFF :
					default:
						checkedId = R.id.repeat_mode_off;
						break;
					}

				final MenuItem item = menuItem.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// Remember the scroll position.
		savePlaybackPosition();

		retainingInstance = false;
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// Save the item being fetched and its scroll position.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// Key spelling must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows. Otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
			{
			View theView = trackInfoView.findViewById(R.id.scrollview);
			if (theView != null)
				{
				trackInfoScrollY = theView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh state variables.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text.
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		// Get preferences that could have been changed while activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService if it is not bound.
		if (!serviceBound && !serviceBinding)
			{
			// serviceBinding blocks a second bindService while the first connection is pending.
			// onStop clears both flags.
			serviceBinding = true;

			final Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		// Bind the AudioCacheService if it is not bound.
		if (!cacheServiceBound && !cacheServiceBinding)
			{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

		// Register to receive broadcasts from AudioService.
		if (audioServiceReceiver == null)
			{
			// Receivers are registered here and unregistered in onStop, so broadcasts reach this
			// activity only while it is started. The null checks keep a repeated onStart from
			// registering twice.
			final IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		// Register to receive broadcasts from SetRingtoneService.
		if (setRingtoneReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		// Register to receive broadcasts from AudioCacheService.
		if (audioCacheServiceReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
			filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}

		// Register to receive broadcasts from the playlist manager.
		if (playlistManagerReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.falah_masridi.Audio549546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		// The service may have changed state while the activity was stopped.
		refreshPlaybackUi();
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Only expandable lists are refreshed here. EXPANDED re-runs the expand and skips the
		// load. SAVED reloads the file with a max age of 86400000 ms (24 h).
		if (playlistExpandable)
			{
			AdManager.reset();

			final PlaylistStatus status = Audio549546_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
			}
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// Save the playlist to internal storage.
		if (playlistExpandable && !Audio549546_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel any cache syncing operation.
		if (cacheSyncTask != null)
			{
			// Stops the sync loop, which checks isCancelled on every item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		// Unbind from AudioService but don't request it stop.
		if (serviceBound || serviceBinding)
			{
			// Unbinding doesn't stop a service that was also started with startService, so
			// playback goes on.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			}

		// Unbind from AudioCacheService.
		if (cacheServiceBound || cacheServiceBinding)
			{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			}

		// Stop blinking; onServiceConnected starts it again after the rebind in onStart.
		stopBlinking();

		// Unregister the receivers.
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (setRingtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		if (audioCacheServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
			}

		// Null these references to views so they aren't retained.
		titleView = null;
		// These views are looked up lazily, and the setters find them again.
		seekBar = null;

		// Also clears the pending flag, so the animation doesn't restart on its own when the menu
		// is next created.
		stopRefreshAnimation();
		}

	@Override
	protected void onDestroy()
		{
		// Cancels a running track info fetch before the activity goes away.
		if (pendingTask != null)
			{
			pendingTask.cancel(true);
			pendingTask = null;
			}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		}

	@Override 
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio549546_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		return sAndromoHelper.isReachable(this, "material");
		}

	@Override 
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override 
	protected void onToolbarSwatchReady(final int color, int textColor)
		{
		// Apply the color to the music controls.
		if (color != 0xffffffff)
			{
			// A white swatch leaves the controls' background unchanged. textColor is still
			// applied, and a white text color falls back to the toolbar theme in applyThemeColor.
			toolbarColor = color;

			LinearLayout playerControls = findViewById(R.id.music_controls);
			if (playerControls != null)
				playerControls.setBackgroundColor(toolbarColor);
			}

		// Sets the colors of the control views.
		applyThemeColor(textColor);
		}

	@Override
	protected void setContentView()
	    {
		setContentView(R.layout.audio_main);
		}

	@Override 
	public void onBackPressed()	
		{
		super.onBackPressed();
		}
		
	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	private void expandPlaylist()
		{
		final Intent intent = new Intent("com.selratia.falah_masridi.Audio549546.PlaylistManager.action.EXPAND", null, getApplicationContext(),
													  Audio549546_PlaylistManager.class);

		// Hand an empty playlist with this activity's settings to PlaylistManager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same key as in onCreate, and the two must stay equal.
		expander.path = "Audio549546/playlist_992030_841869_549546";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio549546_PlaylistManager.setLoadedPlaylist(expander.build());

		// Pass resource IDs in intent extras.
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549546_track_files);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549546_track_titles);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549546_track_descriptions);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549546_track_types);

		// Same file name as in loadPlaylist, savePlaylist and the load intent in
		// onContextItemSelected, and all must stay equal.
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549546_playlist.json");

		// Save the playlist after it is expanded.
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops the animation.
		startRefreshAnimation();
		}

	private void refreshList()
		{
		if (recyclerView == null)
			return;

		// The adapter is created once and then only handed the current list.
		if (recyclerView.getAdapter() == null)
			{
			// Specify an adapter.
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
															   this,
															   this,
															   playlist,
															   R.layout.audio_list_row_audio549546);
			recyclerView.setAdapter(adapter);
			}
		else
			{
			// Refresh an adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				}
			}

		// Restore the scroll position.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
			{
			// Restores the row saved by savePlaybackPosition, with the top as the default.
			int first = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(first);
			}

		// Play the requested item or the first one in the list.
		if (playlist != null && audioService != null)
			{
			// An auto-play request plays only if the service is active, or paused on a different
			// list. It is consumed either way.
			if (autoPlayTrack >= 0)
				{
				final Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.matches(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				}
			else if (playFirstOnConnect)
				{
				final Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.matches(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
				}
			// Cleared once the service and list exist, whether or not playback started.
			playFirstOnConnect = false;
			}
		}

	private boolean isPlayingThisPlaylist()
		{
		// True only when both exist and the lists match. Controls, receivers and seeking use it to
		// ignore another list's playback.
		return (audioService != null && playlist != null) && 
				playlist.matches(audioService.getPlaylist());
		}

	/**
	 * Sets text for the total time field.
	 *
	 * @param timeText text for the total time field.
	 */
	private void setTotalTimeText(String timeText)
		{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
		}

	/**
	 * Sets text for the currently playing time field.
	 *
	 * @param timeText text for the currently playing time field.
	 */
	private void setCurrentTimeText(String timeText)
		{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
		}

	private String getRingtoneTypeName(int type)
		{
		int resId;
		switch(type)
			{
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default :
				// Only the three RingtoneManager types used by the context menu are accepted. Any
				// other value throws, including when called from the toasts in setItemAsSound.
				throw new IllegalArgumentException("Invalid type: " + type);
			}

		return getString(resId);
		}

	/**
	 * Sets color attributes for the control views.
	 *
	 * @param color the color to use, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColor(int color)
		{
		// -1 is also the int for opaque white (0xffffffff), so a white color passed in is read as
		// "take it from the theme". With no toolbar theme, activeColor keeps its previous value.
		if (color == -1)
			{
			// Find the theme color from the Toolbar theme.
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
				{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = color;
				}
			}
		else
			{
			activeColor = color;
			}

		// The default inactive color is set to match the active color.
		inactiveColor = activeColor;

		// If the toolbar has a theme, derive the inactive color from it.
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			{
			// Without a toolbar theme the indicators use the same color as the active controls.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
			}

		// Change colors of play button, pause button and current track title.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView labelView = findViewById(R.id.track_title);
		if (labelView != null)
			labelView.setTextColor(activeColor);
		labelView = findViewById(R.id.time_current);
		if (labelView != null)
			labelView.setTextColor(activeColor);

		// Change colors of previous and next buttons to active.
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Change colors of indicator buttons to inactive.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Change colors of seek bar fields.
		labelView = findViewById(R.id.time_total);
		if (labelView != null)
			labelView.setTextColor(activeColor);
		}

	private void setTrackTitle(String label)
		{
		// Save the new label in case the TextView is removed.
		statusText = label;

		if (titleView == null)
			titleView = findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(label);
		}

	private void playTrack(int index)
		{
		// Update the list with the new index to play. 
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The index is set even without a service. The item comes from the adapter, and an index
		// the adapter has no item for plays nothing.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
			{
			// Make sure the service has this playlist loaded.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Start the service.
			final Intent intent = new Intent(audioService.getPlayAction(), null, 
											 this, audioService.getClass());
			intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", 
							index);
			startService(intent);

			// Bind to the AudioService so we can get position updates from it.
			titleView = null;
			// titleView was cleared above, so the next setTrackTitle looks it up again. When not
			// yet bound, the play intent is also used to bind, and onServiceConnected refreshes
			// the UI.
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService(intent, serviceConnection, 
							BIND_AUTO_CREATE);
				}
			else
				{
				refreshPlaybackUi();
				}
			}
		}

	/**
	 * Builds the text for the "listening to" prompt. It takes the form of "track (artist, 
	 * album, year) url". Parentheses are added if any artist, album or year fields are 
	 * not empty. The url is only added if the item is shareable.
	 *
	 * @param item an item from the playlist.
	 * @return the "listening to" text.
	 */
	private String buildNowPlayingText(AudioItem item)
		{
		String text = "";
		if (item != null)
			{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
				{
				final String musicArtist = item.artist;
				final String musicAlbum = item.album;
				final String musicYear = item.year;
				boolean hasArtist = (musicArtist != null && musicArtist.length() > 0);
				boolean hasAlbum = (musicAlbum != null && musicAlbum.length() > 0);
				boolean hasYear = (musicYear != null && musicYear.length() > 0);
				// For example, title "Song" with artist "A", no album and year "Y" gives "Song (A,
				// Y)". Album "B" alone gives "Song (B)". None of the three adds no parentheses.
				if (hasArtist || hasAlbum || hasYear)
					{
					trackTitle += " (";
					if (hasArtist)
						{
						trackTitle += musicArtist;
						if (hasAlbum)
							trackTitle += ", " + musicAlbum;
						if (hasYear)
							trackTitle += ", " + musicYear;
						}
					else if (hasAlbum)
						{
						trackTitle += musicAlbum;
						if (hasYear)
							trackTitle += ", " + musicYear;
						}
					else if (hasYear)
						{
						trackTitle += musicYear;
						}

					trackTitle += ")";
					}

				text = trackTitle;
				// A shareable item gets its URL appended after a space.
				if (item.isWebLink())
					{
					final String url = item.uri;
					if (text.length() > 0)
						text += " ";

					text += url;
					}
				}
			else
				{
				// With no title the URL alone is used. With neither, the text stays empty but is
				// still wrapped by listening_to.
				final String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
				}
			}

		final String listeningTo = getString(R.string.listening_to, text);
		return listeningTo;
		}

	private void refreshPlaybackUi()
		{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			// When the service is unbound or holds another list, every control is reset and the
			// title shows the no-track text.
			if (audioService == null || !isPlayingThisPlaylist())
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0); 
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Remove highlighting from any currently highlighted track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
				}

			seekBar.setEnabled(true);

			// If the audio is loaded, set max. to total time and update 
			// the TextView labels.
			if (audioService.isPrepared())
				{
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when none is shown or it is the
				// no-track text, so a message set by a receiver stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
					String trackTitleText = audioService.getNowPlayingText();
					setTrackTitle(trackTitleText);
					}

				String currentTimeString;
				int currentTime = audioService.getPosition();
				// A position or duration of -1 is shown as 0:00.
				if (currentTime != -1)
					{
					seekBar.setProgress(currentTime);
					currentTimeString = TimeFormatter.format(currentTime); 
					}
				else
					{
					seekBar.setProgress(0);
					currentTimeString = "0:00";
					}
				setCurrentTimeText(currentTimeString);

				int duration = audioService.getDuration();
				String totalTimeString = (duration != -1) ? 
										 TimeFormatter.format(duration) : 
										 "0:00";
				setTotalTimeText(totalTimeString);

				// Begin updating the progress bar if player is playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000); 
				}
			else
				{
				seekBar.setProgress(0);
				}

			// A new listener replaces the previous one on each refresh. A drag seeks only while
			// this list is playing, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{ 
				@Override
				public void onProgressChanged(SeekBar seekBar, 
											  int progress, 
											  boolean fromUser) 
					{ 
					if (fromUser && audioService != null) 
						{ 
						// Only seek if the service is playing this playlist.
						if(isPlayingThisPlaylist())
							audioService.seekTo(progress); 

						setCurrentTimeText(TimeFormatter.format(progress));
						} 
					} 

				@Override 
				public void onStartTrackingTouch(SeekBar arg0) 
					{
					}

				@Override 
				public void onStopTrackingTouch(SeekBar arg0) 
					{
					}
				}); 

			// The state may have changed while this activity was stopped.
			updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	private void updatePlayPauseButtons(boolean playing)
		{
		// If we're not playing this playlist, show the play button.
		playing = (playing && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = findViewById(R.id.play);
		// Exactly one of play and pause is visible, and pause only while this list is playing.
		if (playButton != null)
			{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once it isn't.
	 * refreshPlaybackUi starts the chain.
	 */
	private Runnable progressRunnable = new Runnable() 
		{ 
		@Override
		public void run() 
			{
			// Make sure the AudioService was not discarded.
			if (audioService != null) 
				{
				if (seekBar != null) 
					{ 
					final int currentTime = audioService.getPosition();
					String currentTimeStr;
					if (currentTime != -1)
						{
						// Set the seek bar to the AudioService's position.
						seekBar.setProgress(currentTime);
						currentTimeStr = TimeFormatter.format(currentTime);
						}
					else
						{
						seekBar.setProgress(currentTime);
						currentTimeStr = "0:00";
						}
					setCurrentTimeText(currentTimeStr); 

					// Schedule this to occur again in a second if we are playing.
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressRunnable, 1000); 
						}
					} 
				} 
			} 
		};

	private void stopBlinking()
		{
		if (blinkTimer != null && currentTimeView != null)
			{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	private void loadPlaylist(long maxAgeMilliSecs)
		{
		// Send an Intent to load the list from the saved JSON file.
		final Intent intent = new Intent("com.selratia.falah_masridi.Audio549546.PlaylistManager.action.LOAD", null, this, Audio549546_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549546_playlist.json");

		// Set the maximum age of the saved file.
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		// Load the file.
		startService(intent);
		}

	private void savePlaylist()
		{
		// Send an Intent to save the list to a JSON file.
		final Intent intent = new Intent("com.selratia.falah_masridi.Audio549546.PlaylistManager.action.SAVE", null, this, Audio549546_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549546_playlist.json");
		// The list reaches the manager through its static slot before the service starts. The
		// intent carries only the file name.
		Audio549546_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
		}

	private void savePlaybackPosition()
		{
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null)
			{
			// Remember the position of the current top row in the RecyclerView.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0, the top row, is stored instead.
			if (position == -1)
				position = 0;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
				{
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null)
					{
					edit.putInt("listIndex", position);
					if (playlist != null)
						{
						// Save the playlist state in preferences.
						edit.putString("playerState", playlist.playerState.name());

						// Save the current track in preferences.
						int index = playlist.getCurrentIndex();
						edit.putInt("currentTrack", index);
						}

					edit.commit();
					}
				}
			}
		}

	/**
	 * Gets the saved shuffle mode, falling back to the playlist's or the AudioService's.
	 *
	 * @return the ShuffleMode value; never null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		SharedPreferences pref = getPrefs();
		// valueOf throws IllegalArgumentException for a stored name that isn't a ShuffleMode. A
		// missing key gives SEQUENTIAL.
		final Playlist.ShuffleMode shuffleMode = (pref != null) ?
				Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", 
									   	  Playlist.ShuffleMode.SEQUENTIAL.name())) : 
				null;

		// Without preferences, use the playlist's value, then the AudioService's,
		// then the default.
		if (shuffleMode == null)
			{
			// This fallback is reached only when getPrefs returns null.
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
			}

		return shuffleMode;
		}

	/**
	 * Gets the saved repeat mode, falling back to the playlist's or the AudioService's.
	 *
	 * @return the RepeatMode value; never null.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		SharedPreferences pref = getPrefs();
		// Same rules as the shuffle mode. A missing key gives OFF, and an unknown stored name
		// throws.
		final Playlist.RepeatMode repeatMode = (pref != null) ?
				Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", 
									 	    Playlist.RepeatMode.OFF.name())) : 
				null;

		// Without preferences, use the playlist's value, then the AudioService's,
		// then the default.
		if (repeatMode == null)
			{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
			}

		return repeatMode;
		}

	private SharedPreferences getPrefs()
		{
		// Both modes live in this named file. Scroll position and current track go to
		// getPreferences, which is a separate file private to the activity.
		return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", 0);
		}

	private boolean isDifferentFromLastStreamUri(String newUrl)
		{
		// A null URL never counts as different, so a stream with no URL is never fetched.
		return (newUrl != null && !newUrl.equals(lastBadStreamUri));
		}

	/**
	 * Reconciles the cache records of this list's items with the files on disk and, when the
	 * service is bound, with what is playing. The result tells onPostExecute whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		Audio549546 activity;

		@Override
		protected final Object doInBackground(Object[] args)
			{
			final Playlist theList = activity.playlist;
			final AudioService theService = activity.audioService;
			boolean changed = false;

			// If the playlist is set up and the AudioCacheService is bound, check the cache.
			if (theList != null && activity.audioCacheService != null)
				{
				// With caching disallowed every cached file counts as missing, so cached records
				// are unmarked.
				final boolean cacheAllowed = NetworkState.isCacheAllowed();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// If the AudioService is bound, also update the states of playing items.
				if (theService != null)
					{
					String url;
					AudioItem currentItem;
					// Play marks are updated only when the service holds this list.
					boolean playing = theList.matches(theService.getPlaylist());
					if (playing)
						currentItem = theService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					final int count = theList.size();
					// isCancelled is checked on every item so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i)
						{
						final AudioItem item = theList.getItem(i);
						if (item != null)
							{
							url = item.uri;
							CacheItem cacheItem;
							CacheItem.CacheState state;
							boolean isCurrent = item.matches(currentItem);

							// Make sure that items in the list have valid cache information.
							if (activity.audioCacheService.containsItem(url))
								{
								// Item is cached.
								cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked cached whose file is gone, or whose caching is
								// off, is unmarked.
								if (cacheItem.cached)
									{
									boolean cacheExists = (cacheAllowed && 
														   activity.cacheFileExists(cacheItem.fileName));
									if (!cacheExists)
										{
										activity.audioCacheService.markCached(url, false);
										changed = true;
										}
									}
								// Item is not cached but has been downloaded.
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									// A finished download whose file exists becomes cached.
									// Without the file the record goes back to NONE. Either way it
									// counts as a change.
									boolean cacheExists = (cacheAllowed && 
														   activity.cacheFileExists(cacheItem.fileName));
									if (cacheExists)
										{
										activity.audioCacheService.markCached(url, true);
										}
									else
										{
										activity.audioCacheService.setItemStatus(url, 
																			CacheItem.CacheState.NONE);
										}

									changed = true;
									}

								state = cacheItem.state;

								// Download queued items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
									{
									// A queued item is downloaded only when downloads are allowed
									// and the item is cacheable and not a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
									}
								// Set playing and streaming items to stopped, but only if they are 
								// not currently active.
								else if ((state == CacheItem.CacheState.PLAYING || 
										  state == CacheItem.CacheState.STREAMING) && 
										 (!playing || !isCurrent))
									{
									// Stale PLAYING or STREAMING marks on any item but the current
									// one become STOPPED.
									activity.audioCacheService.setItemStatus(url, 
																		CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}

							// Update the state of the item that is currently playing.
							if (playing && isCurrent)
								{
								// The current item's mark follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. A stopped service
								// leaves the mark as it is.
								if (theService.isPlaying())
									{
									if (theService.isStreaming())
										activity.audioCacheService.setItemStatus(url, 
																	CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(url, 
																	CacheItem.CacheState.PLAYING);
									changed = true;
									}
								else if (theService.isPaused())
									{
									activity.audioCacheService.setItemStatus(url, 
																		CacheItem.CacheState.PAUSED);
									changed = true;
									}
								}
							}
						}
					}
				// If the AudioService is NOT bound, only check the cached files.
				else
					{
					String url;
					AudioItem item;

					final int count = theList.size();
					// Without the service only file presence is checked, and play marks are left
					// as they are.
					for (int i = 0; i < count && !isCancelled(); ++i)
						{
						item = theList.getItem(i);
						if (item != null)
							{
							url = item.uri;

							// Make sure that items in the list have valid cache information.
							if (activity.audioCacheService.containsItem(url))
								{
								// Item is cached.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
									{
									boolean cacheExists = (cacheAllowed && 
														   activity.cacheFileExists(cacheItem.fileName));
									if (!cacheExists)
										{
										activity.audioCacheService.markCached(url, false);
										changed = true;
										}
									}
								// Item is not cached but has been downloaded.
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean cacheExists = (cacheAllowed && 
														   activity.cacheFileExists(cacheItem.fileName));
									if (cacheExists)
										{
										activity.audioCacheService.markCached(url, true);
										}
									else
										{
										activity.audioCacheService.setItemStatus(url, 
																		CacheItem.CacheState.NONE);
										}

									changed = true;
									}
								}
							}
						}
					}
				}
			else if (activity.playlist != null)
				{
				final AudioCacheService service = activity.audioCacheService;
				}

			// A Boolean that onPostExecute casts back.
			return new Boolean(changed);
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			final Boolean changed = (Boolean) result;

			// A cancelled run leaves the adapter alone.
			if (!isCancelled() && changed && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}

		@Override
		protected final void onCancelled() { }
		}
}
