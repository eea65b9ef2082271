/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a bar with play, pause, previous, next,
 * shuffle and repeat controls, and per-track context actions. onStart binds AudioService for
 * playback and AudioCacheService for downloads and registers local broadcast receivers, and onStop
 * undoes each of these. When the playback binding connects, the activity's playlist and the
 * service's playlist are reconciled and any pending auto-play runs. When the cache binding
 * connects, CacheSyncTask runs to reconcile cache entries with files and playback. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio549547_PlaylistManager,
 * which reports back by broadcast and hands lists over through its static current-playlist slot.
 * Shuffle and repeat modes are kept in shared preferences and read back before each use.
 */
package com.selratia.falah_masridi;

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
 * The adapter calls back into this activity for row clicks and row context menus, and the control
 * buttons share the single onClick handler below.
 */
public class Audio549547 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onCreate. All four receivers are registered on it in onStart and unregistered in
	 * onStop, so they only hear broadcasts sent through the app's LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Lower-cases "Audio" and appends the suffix, which gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Key in the getPrefs file that holds a Playlist.RepeatMode name(); getRepeatMode reads it
	 * back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The shuffle mode's name() is stored under this key, which is a different string from the
	 * constant's name.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, the refresh spinner and the status line survive recreation.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String BUNDLE_LAST_BAD_STREAM_URI = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * These three values double as runtime-permission request codes, and they are also what
	 * pendingPermissionType holds while a ringtone action waits for permission.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;
	/**
	 * Both fields are -1 when nothing is pending. They carry the chosen action and track across
	 * the system settings screen and the permission dialog, and every path that finishes or
	 * declines resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the write-settings screen that requestWriteSettings opens. onActivityResult
	 * checks for it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. They are a
	 * separate id space from the permission codes above, even though INFO_DIALOG shares its value
	 * with one of them.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int CANCEL_TASK_DIALOG = 3;

	private int toolbarColor;
	/**
	 * -1 means not yet known. onCreate then takes the theme color, and sharing uses it to look up
	 * the app name.
	 */
	int accentColor = -1;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private NowPlayingHelper nowPlayingHelper;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of
	 * onServiceConnected and refreshAdapter that has both a playlist and a service consumes it and
	 * resets it to -1, so a later reconnect does not start it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * For each service, the binding flag is set before bindService and the bound flag in
	 * onServiceConnected. onStart skips binding while either is set, and onStop unbinds when
	 * either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Runs on each (re)bind of AudioService after onStart or playTrackAt asks for it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes out of the binder's reference, and later steps check it
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The controls are redrawn first, so they show the service's current state even when
			// the playlist handover below changes nothing.
			updateControls();

			if (audioService != null) {
				// A paused session of this playlist starts the time display blinking again,
				// because onStop stopped the blinker.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Update the playlist from the service
			if (playlist != null && audioService != null) {
				// If the service holds a non-empty list that matches ours, the service's instance
				// is adopted, so its current index and state win and the adapter is pointed at it.
				// If the service's list is null or empty, ours is handed over. A non-empty list
				// that does not match is left alone.
				Playlist inPlaylist = audioService.getPlaylist();
				if (inPlaylist != null && inPlaylist.size() != 0) {
					if (playlist.matches(inPlaylist)) {
						playlist = inPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(inPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit auto-play index wins over autoPlayPending. Both are cleared so the
				// next connection does not replay the track.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Icons are drawn from the stored preferences and not from either playlist, so both
			// lists and the UI agree after the handover.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared and audioService keeps its last value. onDestroy is where
			// that field is finally nulled.
			serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService binds in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The service is pointed at the shared cache file name and given this activity's own
			// cache file name for mergeAndDelete, before any sync pass reads entries.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio549547_cache.dat");

			// Sync the cache state to the playlist state.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio549547.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			nowPlayingHelper = null;
		}
	};

	/**
	 * These strings fill INFO_DIALOG in onPrepareDialog. showTrackInfo writes them, and they are
	 * saved in the bundle so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched for this item. The bundle keeps it, so after
	 * recreation onCreate treats the info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch. The progress dialog's cancel, onDestroy and showTrackInfo clear it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Restored from the bundle. hasNewStreamUri compares a live item's URL against it before fetching
	 * listener stats.
	 */
	volatile String lastBadStreamUri;

	int trackInfoScrollY;		// For the track info dialog
	boolean trackInfoShowing;	// For the track info dialog

	/**
	 * True when the playlist comes from the PlaylistManager's expand and load cycle and not from a
	 * direct build. It decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing. Several
	 * checks compare it with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * refreshItem is null when the menu has no refresh entry. refreshSpinning records a spinner
	 * that was asked for before the menu existed, and refreshNeeded decides whether the refresh
	 * entry is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;

	private View trackInfoView;

	private int rotation = -1;
	/**
	 * These flags gate which context-menu entries are offered and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Flipped by each blinker tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Built while the activity is constructed, so the runnables posted to it run on the UI thread.
	 * showTrackInfo depends on this to touch dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheSyncTask;

	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blinkOn starts false, so the first tick hides the time, the second shows it, and so
			// on. Views are only touched while the time view exists.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops by itself once
	 * playback stops. It returns at once after onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();
			// The service reports -1 when no position is known. ProgressBar clamps the -1 progress
			// to 0, and the time text reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Brings cache entries for this playlist in line with the files on disk and, while
	 * AudioService is bound, with the track the service is playing. It returns whether any entry
	 * changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio549547 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Read once, so a list or service swapped on the UI thread does not mix into this pass.
			final Playlist list = owner.playlist;
			final AudioService service = owner.audioService;
			// If the activity doesn't have its list of items, there's nothing to do.
			if (list == null || owner.audioCacheService == null) {
				return new Boolean(false);
			}

			// Both network checks are read once for the whole pass.
			final boolean isCachingAllowed = NetworkState.isCacheAllowed();
			final boolean isDownloadingAllowed = NetworkState.isDownloadAllowed();

			// Set whenever an entry's state or cached flag is changed, and returned to
			// onPostExecute.
			final boolean [] anyChanged = new boolean[1];
			anyChanged[0] = false;

			if (service != null) {

				final boolean isPlayingThisPlaylist
						= list.matches(service.getPlaylist());
				// When the service is on another playlist, the current item is a placeholder.
				// isCurrentTrack is only acted on together with isPlayingThisPlaylist, so the
				// placeholder cannot mark a row as playing.
				final AudioItem currentItem = isPlayingThisPlaylist
						? service.getCurrentItem()
						: AudioItem.empty();

				final int itemCount = list.size();
				for (int index = 0; index < itemCount; ++index) {
					// Checked on every item, so the cancel(true) from onStop ends the pass between
					// entries.
					if (isCancelled())
						break;

					AudioItem item = list.getItem(index);
					if (item == null)
						continue;

					final String url = item.uri;
					final boolean isCurrentTrack = item.matches(currentItem);

					if (owner.audioCacheService.containsItem(url))	 {
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

						CacheItem.CacheState state = cacheItem.state;

						// An item marked as cached whose file is gone is unmarked.
						if (cacheItem.cached) {
							// Example: with caching disallowed, isFileSavedCorrectly is false, so
							// every cached entry is unmarked here and every DOWNLOADED entry is
							// reset to NONE below.
							if (!isFileSavedCorrectly(cacheItem, isCachingAllowed)) {
								owner.audioCacheService.markCached(url, false);
								anyChanged[0] = true;
							}
						}
						else {
							// A completely downloaded item is marked as cached
							// if its file exists, otherwise its state is reset.
							if (state == CacheItem.CacheState.DOWNLOADED) {
								if (isFileSavedCorrectly(cacheItem, isCachingAllowed)) {
									owner.audioCacheService.markCached(url, true);
								}
								else {
									owner.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								anyChanged[0] = true;
							}
						}

						// Read again from the same CacheItem after the fix-up calls above.
						state = cacheItem.state;

						// A queued entry only starts downloading when the network allows downloads
						// and the item is downloadable and not a live stream. Otherwise it stays
						// queued for a later pass.
						if (isDownloadingAllowed && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream())
								owner.audioCacheService.downloadFile(item.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING) {
							// Items that are no longer being played are set to STOPPED.
							if (!isPlayingThisPlaylist || !isCurrentTrack) {
								owner.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
								anyChanged[0] = true;
							}
						}
					}

					// If the user is playing this playlist and currently on
					// this index, then set the item to PLAYING, PAUSED, or STREAMING
					if (isPlayingThisPlaylist && isCurrentTrack) {
						if (service.isPlaying()) {
							if (service.isStreaming()) {
								owner.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.PLAYING);
							}
							anyChanged[0] = true;
						} else if (service.isPaused()) {
							owner.audioCacheService.setItemStatus(url,
									CacheItem.CacheState.PAUSED);
							anyChanged[0] = true;
						}
					}
				}
			}
			else {
				// Without a bound playback service, only the file-versus-flag checks run, and
				// playback states are left untouched.
				final int itemCount = list.size();
				for (int index = 0; index < itemCount; ++index) {
					if (isCancelled())
						break;

					AudioItem item = list.getItem(index);
					if (item == null)
						continue;

					final String url = item.uri;

					if (owner.audioCacheService.containsItem(url))	 {
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
						if (cacheItem.cached) {
							if (!isFileSavedCorrectly(cacheItem, isCachingAllowed)) {
								owner.audioCacheService.markCached(url, false);
								anyChanged[0] = true;
							}
						}
						else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isFileSavedCorrectly(cacheItem, isCachingAllowed)) {
									owner.audioCacheService.markCached(url, true);
								}
								else {
									owner.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								anyChanged[0] = true;
							}
						}
					}
				}
			}

			return new Boolean(anyChanged[0]);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled pass, a pass with no changes, or a destroyed list view causes no redraw.
			if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * True only when caching is allowed, the cache service is still bound, the entry has a
		 * non-empty file name, and that file exists at the service's path for it.
		 */
		boolean isFileSavedCorrectly(CacheItem cacheItem, boolean isCachingAllowed) {
			return isCachingAllowed
					&& owner.audioCacheService != null
					&& cacheItem.fileName != null  && cacheItem.fileName.length() > 0
					&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
		}
	}

	/**
	 * Registered in onStart for the cache's status, downloaded, deleted and error broadcasts. Its
	 * handler takes no action on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback broadcasts into control updates. Every broadcast is ignored unless the bound
	 * service is playing this activity's playlist, so another playlist's events never change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
				// STATE must hold a PlaybackState constant name. valueOf throws on null or on
				// unknown text.
				String stateString = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
				int varType = intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// onStop nulls seekBar, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Example: while statusText is the no_track text, that text stays. Any
						// other status, such as a track title or an error, is cleared.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// The pause button is shown already during preparation, and progress and time
					// restart from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Playing:
						// updateControls also redraws title, duration and position and starts
						// progressUpdater.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						// Shows the play button and blinks the time until stopBlink or onStop.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change also redraws the rows, so per-row playing and paused marks
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same units as the seek bar and time formatter, with
				// 0 when it is absent.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String str = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");

				String title;
				// An empty or missing text shows the no_track string.
				if (str == null || str.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					title = str;
					// A stopped player keeps the title cleared.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
				// The error text takes the title slot, and a broadcast without a message leaves
				// the title as it was.
				String msg = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}

		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts. Neither branch
	 * acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the PlaylistManager's results: a loaded or expanded list replaces the activity's
	 * list, a missing file triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no list or
				// holds one matching the old list, so the new list is handed over only then.
				final boolean playNow = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				// Since we've just reloaded the playlist, we must keep
				// these values here and set them again later.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager service hands the list over through this static slot. Null leaves
				// the current list, adapter and service untouched.
				Playlist fileList = Audio549547_PlaylistManager.getCurrentPlaylist();
				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after playlist is reassigned, because syncWithServicePlaylist compares
					// against the field. It runs before refreshAdapter, so the adapter sees the
					// carried-over current index.
					syncWithServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded case writes the list back here. The expand request already
					// asks the manager to save after expanding.
					savePlaylist();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar, title and blink state are brought back in line after a reload,
					// which the expanded branch does not do.
					updateControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays, which
				// also starts the spinner.
				expandPlaylist();
			}
			else if ("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as the loaded case, without the save, control refresh and blink
				// restart.
				final boolean playNow = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				// Since we've just reloaded the playlist, we must keep
				// these values here and set them again later.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist fileList = Audio549547_PlaylistManager.getCurrentPlaylist();
				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a list came back, so the spinner never stays on after an
				// expand result.
				stopRefreshSpinner();
			}
			else if ("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must hold a PlaylistStatus name, because valueOf throws on
				// unknown text. Only an expand failure stops the spinner, and load or save
				// failures change nothing here.
				String str = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
				if (str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(str);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newList to the service and, when possible, keeps the service's current track. Callers
	 * assign newList to playlist before calling, since the isEqualTo check below reads the field. If
	 * the service holds an unrelated playlist, nothing is handed over. For example, when the
	 * service is on its index 3 and that item sits at index 5 in newList, newList's index becomes
	 * 5.
	 */
	private void syncWithServicePlaylist(Playlist newList) {
		if (audioService == null || newList == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			// When the service list equals the activity's list, the index search is skipped and
			// only the player state is copied.
			if (!serviceList.isEqualTo((Object) playlist)) {
				if (!serviceList.matches(newList)) {
					return;
				}

				// Carry the service's current track over to the new list
				int index = serviceList.getCurrentIndex();
				// If the service's recorded index is -1 or no longer points at the track it is
				// playing, the track is searched in newList, first as an item and then by URI.
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newList.indexOf(current);
						if (index == -1) {
							index = newList.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index not found in newList leaves newList's own current index unchanged.
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			newList.playerState = audioService.getState();
		}
		// Also reached when the service had no list at all, in which case newList is handed over
		// without any index carry-over.
		audioService.setPlaylist(newList);
		audioService.startIndex = 0;
	}

	/**
	 * Hands the activity's list to the service and asks it to play from the list's current index,
	 * or from 0 when there is no list. Nothing happens until the service is bound.
	 */
	private void onClickPlay() {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);

			startService(intent);

			// The event name and analytics title are looked up after a play request, the same pair
			// the other play paths look up.
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause and stop go to the service as start intents built from its own action strings, and
	 * nothing is sent before the service is bound.
	 */
	private void onClickPause() {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
	}

	private void onClickStop() {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			onClickPlay();
		}
		else if (id ==  R.id.pause) {
			onClickPause();
		}
		else if (id == R.id.stop) {
			onClickStop();
		}
		else if (id == R.id.prev) {
			// When the service plays this list, it moves to the previous track. Otherwise only the
			// local cursor moves and rows are redrawn, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id ==  R.id.next) {
			// Same split as previous. A local advance is tagged as a manual one.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a press from such a mode turns
			// shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
			// toast names the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// onCreateItemContextMenu stores the track position as the item id and the action as the
		// group id.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Ringtone, notification and alarm actions first need the system write-settings
				// grant. If that is missing, the user is sent to grant it, and the action resumes
				// in onActivityResult with the pending fields.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_RINGTONE,
								trackIndex);
					}
					else {
						requestWriteSettings(PERMISSION_RINGTONE,
								trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_NOTIFICATION_SOUND,
								trackIndex);
					}
					else {
						requestWriteSettings(PERMISSION_NOTIFICATION_SOUND,
								trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_ALARM_SOUND,
								trackIndex);
					}
					else {
						requestWriteSettings(PERMISSION_ALARM_SOUND,
								trackIndex);
					}
				}
				return true;
			case 4:
				// The shared text comes from buildNowPlayingText. A missing item or playlist gives
				// a toast and no share sheet.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							String text = buildNowPlayingText(item1);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppColors.getAppName(this, accentColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(Audio549547.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						boolean isLive = item1.type.isLiveStream();
						pendingTrackItem = item1;
						showDialog(CANCEL_TASK_DIALOG);
					}
				}
				return true;
			case 11:
				// Download and play the selected item
				if (playlist == null) {
					return true;
				}
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
					return true;
				}

				// Each PendingIntent gets its request code from IdGenerator.next(). The system
				// treats PendingIntents that differ only in extras as the same one, so the request
				// code keeps them apart.
				int notificationId = IdGenerator.next();
				Playlist pl1 = playlist;
				String title = item2.title;

				Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
				if (pl1 != null) {
					playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", pl1.id);
				}
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
						Audio549547_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
				}
				Intent loadIntent = Audio549547_PlaylistManager.createLoadIntent(this, "Audio549547_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
						loadIntent, 0);
				playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

				PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
						playIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
				else if (audioCacheService != null) {
					audioCacheService.download(item2.uri, false, true, pendingIntent);
				}
				else {
					Intent startIntent
							= new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item2.uri);
					startIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
					startIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT",
							pendingIntent);
					this.startService(startIntent);
				}
				break;
			case 12:
				// Download only
				if (playlist == null) {
					return true;
				}
				AudioItem item3 = playlist.getItem(trackIndex);
				if (item3 == null || !item3.isDownloadable() || item3.type.isLiveStream()) {
					return true;
				}
				else if (audioCacheService != null) {
					// Plain download with no autoplay, through the bound service or a start
					// intent.
					audioCacheService.downloadFile(item3.uri);
				}
				else {
					Intent startIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item3.uri);
					startIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
					this.startService(startIntent);
				}
				return true;
			case 13:
				// Cancel download of the selected item
				if (playlist == null || audioCacheService == null) {
					return true;
				}
				AudioItem item4 = playlist.getItem(trackIndex);
				if (item4 != null) {
					audioCacheService.cancelDownload(item4.uri);
				}
				return true;
			case 14:
			case 15:
				// Play now
				playTrackAt(trackIndex);
				break;
			case 16:
				// Pause currently-playing track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				return true;
			case 17:
				// Stop currently-playing track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				return true;
			case 18:
				// Clear progress for the selected track
				if (audioService != null && playlist != null) {
					boolean repaintNeeded = false;

					// For the current track in the service's list, the player is also rewound to
					// 0. For any other track only the stored progress is reset, and only when the
					// cache service is bound.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}
						repaintNeeded = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						repaintNeeded = true;
					}

					if (repaintNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Delete cached copy of this track
				if (playlist == null) {
					return true;
				}
				AudioItem item6 = playlist.getItem(trackIndex);
				if (item6 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(item6.uri);
					}
					else {
						Intent intent
								= new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item6.uri);
						startService(intent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Only the cases that break (11, 14 and 15) reach these lookups. All others return inside
		// the switch.
		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int position) {

		// An invalid position returns before any header or entry is added.
		if (playlist == null) return;

		if (!playlist.isValidIndex(position))
			return;

		AudioItem item1 = playlist.getItem(position);
		if (item1 != null) {
			// The track-info entry is only added for a real item. The header falls back to the
			// generic title otherwise.
			menu.setHeaderTitle(item1.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, which startSetRingtoneService checks again for
		// the ringtone type.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}

		// The download items are offered for tracks that can be downloaded; the cancel item while
		// its download is queued or under way, and the delete item once the track's file is
		// downloaded.
		if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
			menu.add(11, position, 0,
					R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0,
					R.string.audio_context_menu_download);
			if (audioCacheService != null && audioCacheService.canCancelDownload(item1.uri)) {
				menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
			}
			if (audioCacheService != null && audioCacheService.isFileCached(item1.uri)) {
				menu.add(19, position, 0,
						R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549547_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker under the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls and list and restores saved dialog and spinner state. It then either
	 * asks the PlaylistManager to load the saved list or builds the list at once from resource
	 * arrays. Playback and cache services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549547_activity_title);

		// The control bar is inflated from the stub before any button lookup, because the buttons
		// live in that layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getThemeColor(this);
		}

		// True when the info dialog was showing or an info fetch was in progress before
		// recreation.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			trackInfoShowing = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString(BUNDLE_LAST_BAD_STREAM_URI);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// No new load is started while the manager is already loading or expanding. That request's
		// broadcast fills the list later.
		if (!Audio549547_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549547_track_types,
					R.array.Audio549547_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Normally asks for a saved list up to 86400000 ms (one day) old, but passes 0
				// when track info was showing or pending.
				loadPlaylistFile(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built here synchronously from the resource arrays,
				// using the stored shuffle and repeat modes, and goes straight to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio549547/playlist_992030_841869_549547";
				expander = expander.withResources(this, R.array.Audio549547_track_files,
						R.array.Audio549547_track_titles, R.array.Audio549547_track_descriptions,
						R.array.Audio549547_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// On a first start, refreshNeeded follows expandability. After recreation the bundle
			// values are kept.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio549547_track_types, R.array.Audio549547_track_files);
			}
			if (Audio549547_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(3);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// real foreground.
		updateControlColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is always shown as an action when enabled.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Without refresh support the entry is removed and refreshItem stays null, so spinner
		// calls only toggle the flag. A spinner asked for before the menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its callback finds no pending state, and drops the service
	 * reference kept past disconnect.
	 */
	@Override
	protected void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Scrolls to the current track, or shows a toast when there is none.
			case R.id.goto_current_track:
				// Scrolls the list to the current track, if there is one.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
						&& layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Each repeat entry is handled only while a playlist exists. Otherwise the item goes
			// to super.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// A prepared service's now-playing text is preferred, and a web-link track appends
				// its URI. Without a prepared player, the list's current item is used. An empty
				// result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebLink()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppColors.getAppName(this, accentColor))
						: text;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false here, so after the mode changes the item is also passed to
			// super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Ticks the submenu entry that matches the stored mode, with OFF checked for any repeat mode
	 * that is not ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the PERMISSION_* value passed to requestPermissions, and
		// pendingTrackIndex names the track. A denial or empty result does nothing.
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every result code, so a later unrelated result cannot replay this action.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When back from the write-settings screen, a granted setting moves on to the storage
		// permission for the waiting action. A refusal drops it.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
						pendingTrackIndex != -1) {

					// Will perform the corresponding action if the permission
					// is granted - otherwise, it will ask for it
					requestRingtonePermission(pendingPermissionType,
							pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause stores the scroll position and the playlist's state and index.
		savePlaylistState();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Each section of the info view is shown only when its text is non-empty, and its heading,
		// divider and text are hidden together otherwise. An empty title shows a placeholder
		// instead.
		if (dialogId == INFO_DIALOG) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);

					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}


				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView
								= trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Posted so the scroll runs after the dialog has laid out the new
							// text. A scroll set before layout would be lost.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == CANCEL_TASK_DIALOG) {
			AudioItem trackItem = pendingTrackItem;
			// With no item to describe, an error runnable is posted and no fetch starts.
			if (trackItem == null) {
				if (handler != null) {
					handler.post(new Audio549547_ShowTrackInfoErrorRunnable(this));
				}
				return;
			}

			// For live items, stats are fetched only when the URL differs from lastBadStreamUri. Otherwise
			// info is shown at once with empty stats.
			if (trackItem.type.isLiveStream()) {
				// Example: if the stream's URI equals lastBadStreamUri, the dialog opens at once
				// with empty stats. Any other non-null URI fetches stats first.
				if (hasNewStreamUri(trackItem.uri)) {
					this.pendingTrackItem = trackItem;
					Audio549547_StreamTrackListener statsCallback = new Audio549547_StreamTrackListener(this, trackItem);
					StreamInfoTask task = new StreamInfoTask(statsCallback);

					pendingInfoTask = task;

					task.execute(trackItem.uri);
					return;
				}
				showTrackInfo(trackItem, TrackInfo2.empty());
				return;
			}

			this.pendingTrackItem = trackItem;
			Audio549547_TrackInfoCallback callback = new Audio549547_TrackInfoCallback(this, trackItem);
			// Asset tracks are opened from the app's assets, prefixed with the playlist folder
			// when there is one. For example, folder "a" and URI "b.mp3" give "a/b.mp3".
			if (trackItem.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(callback);

				pendingInfoTask = task;

				try {
					String source = trackItem.uri;
					final String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						source = folder + "/" + source;
					}

					AssetFileDescriptor afd = getAssets().openFd(source);
					task.execute(afd);
				} catch (IOException e) {
					e.printStackTrace();
					pendingInfoTask = null;
					pendingTrackItem = null;

					if (handler != null) {
						handler.post(new Audio549547_ShowTrackInfoRunnable(this, trackItem));
					}
				}
			}
			else {
				// Non-asset tracks are read through FileInfoTask using the item's URI.
				FileInfoTask task = new FileInfoTask(callback);

				pendingInfoTask = task;

				task.execute(trackItem.uri);
			}
		}

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When the screen comes back, an expandable list follows the manager's last status: an
	 * expanded list is expanded again, and a saved one is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio549547_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is only stored when a fetch is under way, so onCreate can tell the two
		// cases apart.
		if (pendingTrackItem != null) {
				savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		savedInstanceState.putString(BUNDLE_LAST_BAD_STREAM_URI, lastBadStreamUri);

		savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, trackInfoShowing);
		// The scroll offset is taken from the live dialog, because trackInfoScrollY itself is only
		// set when info is shown.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(BUNDLE_REFRESH_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(BUNDLE_REFRESH_ACTION_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(Audio549547.this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and cancel clear the showing flag, so the dialog is not
								// restored after the next recreation.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
			case CANCEL_TASK_DIALOG: {
				final ProgressDialog progressDialog
						= new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface counterpartDialog) {
								// Cancelling stops the fetch and removes the managed dialog, so
								// the next request gets a fresh one. Without a running task the
								// dialog just closes.
								if (pendingInfoTask != null) {
									pendingInfoTask.cancel(true);
									pendingInfoTask = null;
									pendingTrackItem = null;
									removeDialog(CANCEL_TASK_DIALOG);
								}
							}
						});

				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Binds both services once, and only when neither bound nor binding. Each receiver is
	 * registered only while its field is null, which onStop restores. The controls are redrawn
	 * before the bind completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.selratia.falah_masridi.audio.action.START",
					null, this, AudioService.class);
			// The start action and player type 0 go with the bind intent.
			serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");

			filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter1
					= new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");

			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver
					= new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter1);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter1
					= new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
			filter1.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
			filter1.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
			filter1.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter1);
		}

		if (playlistReceiver == null) {
			IntentFilter filter1
					= new IntentFilter("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter1.addAction("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter1.addAction("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter1.addAction("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter1.addAction("com.selratia.falah_masridi.Audio549547.PlaylistManager.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver
					= new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter1);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop () {
		super.onStop();

		// An expandable list is saved on stop, unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio549547_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in progress is also unbound, so a connection that was never completed is
		// not left behind.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		// Stop blinking; onServiceConnected starts it again after the rebind in onStart.
		stopBlink();

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// View references are dropped so later calls look them up again in the current layout.
		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 leaves the control bar background as it was. The foreground color is applied either
		// way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		updateControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when both the service and the list exist and the service's list matches this
	 * activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on every call. For another playlist or none, everything is reset
	 * to an idle state. Otherwise duration, position, title and button state come from the
	 * service, and a fresh seek listener is attached.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {

				int duration = audioService.getDuration();

				seekBar.setMax(duration);

				// The service's text replaces the title only when the title view has not been
				// looked up yet, or the status is empty or the no_track text. After playTrackAt
				// nulls trackTitleView, the new track's title always shows.
				boolean useStoredTitle = (trackTitleView == null
						|| statusText == null || statusText.equals(getString(R.string.no_track)));

				if (useStoredTitle) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}

				// Starts the one-second progress loop, which stops by itself when playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// Only drags by the user seek, and only when the service plays this list. The
					// time text follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Play and pause visibility follow the service's playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is placed in the manager's static slot before the start intent, because the save
	 * service reads it from there.
	 */
	private void savePlaylist() {
		Intent actionIntent = new Intent("com.selratia.falah_masridi.Audio549547.PlaylistManager.action.SAVE",
				null, this, Audio549547_PlaylistManager.class);
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549547_playlist.json");
		Audio549547_PlaylistManager.setCurrentPlaylist(playlist);
		startService(actionIntent);
	}

	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * -1 asks the toolbar theme for the foreground color. When the theme attribute is missing,
	 * activeColor keeps its previous value. The inactive color is derived from the theme, or
	 * equals the active color without a theme. Shuffle and repeat start with the inactive tint.
	 */
	private void updateControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
					activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton imageButton
				= findViewById(R.id.indicator_shuffle);
		if (imageButton == null) {
			return;
		}

		int resId = R.drawable.ic_shuffle_black_24dp;

		// Only SHUFFLE gets the active tint and keeps its current drawable. Every other mode
		// resets to the plain icon with the inactive tint.
		switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				imageButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				imageButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageButton
				= findViewById(R.id.indicator_repeat);
		if (imageButton == null) {
			return;
		}

		int resId = R.drawable.ic_repeat_black_24dp;

		// ONE_TRACK gets a different drawable. ONE_TRACK and ALL_TRACKS show the active tint, and
		// OFF shows the inactive tint.
		switch (mode) {
			case OFF:
				resId = R.drawable.ic_repeat_black_24dp;
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				imageButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				imageButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				resId = R.drawable.ic_repeat_black_24dp;
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				imageButton.setColorFilter(color);
				imageButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(resId));
				imageButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local list every time. The service's list is reshuffled only
	 * when its order differs from the local one, or when there is no local list. The mode is then
	 * written to preferences with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);

	}

	/**
	 * The mode goes to the service, the local list, the icon and preferences. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the whichButton argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Example: title "Song", artist "A" and album "B" give "Song (A, B)", and a web-link item then
	 * appends a space and its URI. With no title the URI alone is used. The result is always
	 * passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder b = new StringBuilder();

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				b.append(title);
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					b.append(item.uri);
				}
			}
		}

		return getString(R.string.listening_to, b.toString());
	}

	/**
	 * Stores the pending action and explains why write access is needed. Positive opens the system
	 * write-settings screen for this package, and any other button or a cancel drops the action.
	 */
	private void requestWriteSettings(final int requestAction, final int index) {
		pendingPermissionType = requestAction;
		pendingTrackIndex = index;

		String description = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch(whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(description, listener, cancelListener);
	}

	/**
	 * With storage permission already granted, the action runs at once. Otherwise a rationale
	 * dialog is shown first when the system says so, or the permission is requested directly.
	 * onRequestPermissionsResult finishes the job, using the action as request code.
	 */
	private void requestRingtonePermission(int requestAction,
			int index) {
		pendingPermissionType = requestAction;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation first; the permission is requested if the user accepts.
				String description = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Callback supplies the result
								ActivityCompat.requestPermissions(Audio549547.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default: // NEGATIVE
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(description, clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestAction);
			}
		}
		else {
			// An unknown action does nothing, and the pending fields are cleared either way.
			switch (requestAction) {
				case PERMISSION_RINGTONE:
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_SOUND:
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_SOUND:
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Seeds the manager's slot with an empty list carrying the current modes and owner class. The
	 * manager service then expands it from the resource arrays and saves the result to the
	 * playlist file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent actionIntent = new Intent("com.selratia.falah_masridi.Audio549547.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio549547_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio549547/playlist_992030_841869_549547";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio549547_PlaylistManager.setCurrentPlaylist(expander.build());

		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio549547_track_files);
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio549547_track_titles);
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio549547_track_descriptions);
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio549547_track_types);
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549547_playlist.json");
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(actionIntent);

		startRefreshSpinner();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new list.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio549547);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter
					= (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position that savePlaylistState stored under "listIndex" in the
		// activity's own preferences.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			final int index = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Example: with the service paused on another playlist, or stopped, the auto-play
				// track starts. With the service paused on this playlist, or playing, it does not,
				// and the request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. maxAge is forwarded in milliseconds, and
	 * the answer comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAge) {

		Intent actionIntent
				= new Intent("com.selratia.falah_masridi.Audio549547.PlaylistManager.action.LOAD",
				null, this, Audio549547_PlaylistManager.class);

		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549547_playlist.json");
		actionIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(actionIntent);
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named file. The scroll position and track index use
		// getPreferences, a different file.
		return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// The stored text must be a RepeatMode name, because valueOf throws otherwise. With
			// preferences present, the OFF default makes mode non-null, so the fallbacks below
			// only run when getPrefs yields null.
			mode = Playlist.RepeatMode.valueOf(
					preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

		// Uses the first fully visible row, and 0 when none is fully visible.
		int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (startIndex == -1)
			startIndex = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", startIndex);

				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());

					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 write access to system settings is granted by the manifest, so only newer
		// devices need the runtime check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void startRefreshSpinner() {
		// With the menu built, the action view expands now. Otherwise the flag makes
		// onCreateOptionsMenu start it later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			// Started once the menu item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void startSetRingtoneService(int index, int ringtoneType) {
		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and telephony when setting a ringtone. Each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item1 = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

		if (item1 == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (item1.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();

			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
				.show();
			return;
		}

		// The item, the playlist folder and the ringtone type go to SetRingtoneService, which
		// reports through the broadcasts SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item1);
		intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setCurrentTime(String s) {
		// The view is looked up lazily, so calls made before the layout exists do nothing.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of one still on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The list's current index is set before anything else, so it changes even when
			// playback cannot start below.
			playlist.setCurrentIndex(index);
		}

		// The track is taken from the adapter. Without an adapter, a row for the index, or a
		// service, the method returns after moving the cursor.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null)
				? (AudioItem) adapter.getItem(index)
				: null;

		if (track == null) {
			return;
		}

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoResume(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		serviceIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);

		startService(serviceIntent);

		// Forces updateControls to take the new title from the service.
		trackTitleView = null;

		// If the service is not bound yet, the play intent doubles as the bind intent, and
		// onServiceConnected redraws the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateControls();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// reports none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Throws for any type other than the three RingtoneManager types used in this
				// class.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Never show the "playing" state if the player isn't playing this list.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible at a time.
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlink() {
		// Does nothing before the time view has been looked up. Otherwise the time is left
		// visible, even if a tick had hidden it.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the bundle and later title
		// checks see the latest text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null is never new; any other value counts as new unless it equals lastBadStreamUri.
	 */
	private boolean hasNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Fetch callbacks call this, and the work is posted to the UI-thread handler. Pending state is
	 * cleared first, so a cancel arriving now finds no task.
	 */
	void showTrackInfo(final AudioItem trackItem,
			final TrackInfo2 listenerStats) {
		pendingInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcast = "";

					removeDialog(CANCEL_TASK_DIALOG);

					// The stats are compared with TrackInfo2.empty() by identity. Real stats add
					// the song title under the item title and build the status, listener, peak,
					// max and bitrate lines.
					if (listenerStats != null && listenerStats != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						String tempTitle = trackItem.title;

						String stationName = listenerStats.getSongTitle();
						if (stationName.length() > 0) {
							tempTitle += newLine + newLine + stationName;
						}
						trackInfoTitle = tempTitle;

						shoutcast = (listenerStats.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)
						);

						shoutcast += newLine + getString(R.string.metadata_current_listeners,
								listenerStats.currentListeners, listenerStats.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners,
								listenerStats.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners,
								listenerStats.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate,
								listenerStats.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so the dialog shows only title, stats
					// and description, and those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					// The showing flag is set before showDialog, so onPrepareDialog fills the
					// view.
					trackInfoShowing = true;

					showDialog(INFO_DIALOG);

					hasNewStreamUri(trackItem.uri);
				}
			});
		}
	}

}
