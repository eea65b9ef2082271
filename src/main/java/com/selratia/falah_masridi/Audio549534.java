/*
 * Runs one audio playlist screen: a list of tracks, a bottom bar with play, pause, previous, next,
 * shuffle, repeat and a seek bar, and per-track context menus for track info, ringtone,
 * notification and alarm sounds, sharing and cache downloads. The playlist is either built
 * straight from resource arrays or, when expandable, loaded, expanded and saved as a JSON file by
 * Audio549534_PlaylistManager, which answers through local broadcasts to PlaylistManagerReceiver.
 * onStart binds AudioService and AudioCacheService and registers four local receivers; onStop
 * saves, unbinds and unregisters them again. When the player connects, the screen's playlist and
 * the service's are reconciled before any requested auto-play runs; when the cache service
 * connects, CacheSyncTask brings cache records in line in the background. Shuffle and repeat modes
 * persist in a named preferences file, while list scroll position and player state go to the
 * activity's own preferences.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * below receive those events.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Audio549534 extends AndromoActivity implements View.OnClickListener,
																   PlaylistAdapter.ItemClickListener,
																   PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// Theme primary colour, used to name the app in the share fallback text; -1 marks it unset, so
	// onCreate reads it from the theme.
	int accentColor = -1;
	// Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set
	// and only onDestroy clears it, so code below checks it for null rather than trusting
	// serviceBound.
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	// Same pair as serviceBound and bindingRequested for the player: the requested flag is raised
	// when bindService is called, before any connection arrives, so onStart does not bind twice
	// and onStop still unbinds a binding whose connection never came.
	private boolean cacheServiceBound;
	private boolean cacheBindingRequested;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	// Last text passed to setTrackTitle, saved as "StatusText". Several handlers compare it with
	// R.string.no_track to decide whether a new title may replace it.
	private String currentTrackTitle;
	// Reread from PodcastPreferences on every onStart.
	private PlayerType audioStreamType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	// normalColor tints active controls and selectedColor tints the shuffle and repeat indicators
	// while their mode is off. Both start at the same fixed value; applyToolbarColors replaces
	// them once the toolbar's colour or theme is known.
	private int normalColor = -536870913;
	private int selectedColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	// These flags gate the ringtone, notification, alarm and share context items and the share
	// action; nothing in this class sets them to false.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	// Phase of the pause blink: the blinker shows the time text when this is true, hides it when
	// false, then flips it.
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	// Set from Playlist.isExpandable over the track type and file arrays. When true the list goes
	// through Audio549534_PlaylistManager; when false it is built once from the arrays. Saved
	// across recreation.
	private boolean playlistExpandable;
	// Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item while this
	// is false.
	private boolean needRefresh;
	// Records a refresh indicator requested before the menu existed; onCreateOptionsMenu replays
	// it through showRefreshButton. Saved across recreation.
	private boolean refreshAnimating;
	// When true, the next service connection or refreshAdapter call plays track 0 and clears it.
	private boolean refreshPending;
	// Track index from the starting intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	// once, by onServiceConnected or refreshAdapter, whichever runs with both a playlist and a
	// service present.
	private int autoPlayTrack = -1;
	// Display rotation read at creation; stays -1 when no display was returned.
	private int initialRotationIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;

    // True while the track info dialog (id 2) is up; onSaveInstanceState stores it with the scroll
    // offset and the trackInfo strings below so the dialog can be refilled after recreation.
    boolean showingTrackInfo;
    int trackInfoScrollY;
    // Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
    // onSaveInstanceState reads its scroll position.
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    // Track whose info is being fetched. Saved as a parcelable, so a screen recreated mid-fetch
    // treats the request as still open.
    AudioItem pendingTrackItem;
    // Background fetch behind the progress dialog (id 3); cancelled by that dialog's cancel
    // listener and in onDestroy.
    TrackInfoTask pendingTask;
    // A live stream whose URI equals this value skips the metadata request and shows empty stream
    // info. Declared volatile, so a write on any thread is seen by later reads on others.
    volatile String lastBadStreamUri;

	// Raised in onRetainCustomNonConfigurationInstance when the activity is kept for a
	// configuration change and lowered in onPause.
	private boolean initialRotation;
	// The screen's playlist. It is replaced by the service's instance when the two match on
	// connection, and by the manager's playlist when a load or expansion broadcast arrives.
	private Playlist playlist;

	// Shared checker behind isParentReachable, created once in the static block below.
	private static AndromoActivity.ParentChecker themeHelper;

	// Ringtone request held across the permission dialogs and the system settings screen: code 1
	// ringtone, 2 notification, 3 alarm, plus the track index. -1 in either means nothing is
	// pending.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    // Toolbar background colour copied to the bottom control bar by onToolbarSwatchReady.
    private int toolbarColor;

    // Null until onCreateOptionsMenu finds a refresh item; showRefreshButton and hideRefreshButton
    // act on it when set.
    private MenuItem refreshMenuItem;
    // Cleared when the cache service disconnects.
    private PendingTask loadTask;
    // Cache reconciliation started when the cache service connects; onStop cancels it so it does
    // not run on past the binding.
    private CacheSyncTask cacheSyncTask;

    static
    {
        themeHelper = new AndromoActivity.ParentChecker();
    }

    // Player connection. On connect it refreshes the controls, makes this screen and the service
    // share one playlist, then runs any pending auto-play, so playTrack sees the reconciled
    // playlist.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a serviceReference; the cast assumes the bound service is an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it compares the screen's current
            // playlist with whatever the service holds.
            updateServiceState();
            // A track left paused before the screen stopped gets its blinking time text back,
            // since onStop stopped the blink.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds an equivalent playlist, the screen adopts the
                    // service's instance, and the adapter is pointed at it, so index and order
                    // changes on either side are seen by both. A non-empty service playlist that
                    // does not match is left untouched.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, is given the screen's playlist,
                    // starting from index 0 without auto-resume, as playTrack does.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A requested auto-play wins over a pending refresh; both flags are cleared so
                // playback starts once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators follow the stored modes, whether or not the playlists were reconciled.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service reference arrives the same way as the player's, through the
            // binder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Both record-file calls return before the sync task is created, so the task starts
            // after the merge call.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549534_cache.dat");

            // Bring the cache records in line with the files on disk and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread, so the activity has to
            // be set before execute.
            cacheSyncTask.activity = Audio549534.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // loadTask is dropped with the binding.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // When blinkVisible is false the view is hidden and the flag flips to true, so the
                // next tick shows it again: one phase per tick, at whatever pace BlinkTimer runs
                // this.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Progress poller: it reposts itself every 1000 ms only while the service reports
            // playing, so a pause or stop ends the chain after one more read. updateServiceState
            // starts it.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00
                    // instead of a formatted -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Reported together with the type "Audio" when the base class's onStart logs the screen
		// view.
		return getString(R.string.Audio549534_activity_title);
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
		// True when the style is material and the first class in activity_000_classes resolves to
		// an activity of this app.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The first entry is where the toolbar's up button leads.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Order matters: the base call lays out audio_main and the toolbar, the control stub is
        // inflated before any control lookup, the list is set up before a playlist is attached,
        // and saved state is restored before the load decision reads showingTrackInfo.
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549534_activity_title);

        // Inflate music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is filled with music_controls here so the play, pause, prev, next, shuffle
            // and repeat views exist for the lookups below.
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking an inflated id from the stub.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; updatePlayPauseButtons fills them lazily with the same
        // lookup if they are still null.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        View tempView;

        tempView = findViewById(R.id.prev);
        if (tempView != null)
        {
            tempView.setOnClickListener(this);
        }

        tempView = findViewById(R.id.next);
        if (tempView != null)
        {
            tempView.setOnClickListener(this);
        }

        tempView = findViewById(R.id.indicator_shuffle);
        if (tempView != null)
        {
            tempView.setOnClickListener(this);
        }

        tempView = findViewById(R.id.indicator_repeat);
        if (tempView != null)
        {
            tempView.setOnClickListener(this);
        }

        // recyclerView has to exist in audio_main; later code calls it without null checks.
        recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset, so the theme colour is read once per instance.
		if (accentColor == -1)
		{
			accentColor = AppColors.getThemeColor(this);
		}

		boolean trackInfoRequested = false;
		if (savedInstanceState != null)
		{
            // Returns true when the track info dialog was showing or its data was still being
            // fetched.
            trackInfoRequested = restoreInstanceState(savedInstanceState);
		}

		// Read the auto-play request from the starting intent
		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on each creation, so no pending refresh carries over from before.
		refreshPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will hand the playlist to PlaylistManagerReceiver.
		if (!Audio549534_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if this playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549534_track_types, R.array.Audio549534_track_files);

			// An expandable list is read from the saved JSON file. The age limit is 86400000 ms,
			// 24 hours, on a plain start, and 0 when the track info dialog was showing or being
			// fetched; the value reaches the manager as MAX_AGE_MILLISECS.
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else
			{
                // A fixed list is built at once from the file, title, description and type arrays
                // with the stored shuffle and repeat modes, then attached to the list view.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio549534/playlist_992030_841869_549534";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio549534_track_files, R.array.Audio549534_track_titles, R.array.Audio549534_track_descriptions, R.array.Audio549534_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
			}
		}
		else
		{
			// With saved state these flags were already restored; a fresh start computes them here
			// and keeps the refresh item whenever the list is expandable.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549534_track_types, R.array.Audio549534_track_files);
				this.needRefresh = playlistExpandable;
			}

			// An expansion already under way shows the refresh indicator, or defers it until the
			// menu exists.
			if (Audio549534_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad area is filled here and again in onDelayedAdLoad after layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			initialRotationIndex = display.getRotation();
		}

        // Color.WHITE tells applyToolbarColors that no toolbar text colour is known yet, so the
        // toolbar theme's foreground is used; onToolbarSwatchReady reapplies with the real colour
        // later.
        applyToolbarColors(Color.WHITE);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // AdManager replaces whatever onCreate put into contentAdLayout, or hides the area when no
        // ad comes back.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reread on each start, so a player type changed elsewhere applies when the screen
		// returns.
		audioStreamType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindingRequested)
		{
			// Bound with the START action and player type 0; BIND_AUTO_CREATE creates the service
			// if it is not running.
			bindingRequested = true;
			Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound && !cacheBindingRequested)
		{
			// The cache service binding is tracked apart from the player's.
			cacheBindingRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters and nulls it so the next
		// start registers a fresh one. LocalBroadcastManager delivers only broadcasts sent within
		// this app's process.
		if (audioServiceReceiver == null)
		{
			// Player broadcasts: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Results of SetRingtoneService, handled by SetRingtoneReceiver.
			IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (cacheServiceReceiver == null)
		{
			// Cache service status, download, delete and error broadcasts, handled by
			// AudioCacheServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			// Manager results: loaded, not loaded, saved, expanded and error, handled by
			// PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before any connection: with audioService still null, or left from an earlier
		// binding, the controls show idle or that service's state until onServiceConnected
		// refreshes them.
		updateServiceState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is written back through the manager unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Audio549534_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) may interrupt the worker; its loops also stop at the next isCancelled
			// check, and a cancelled task gets onCancelled instead of onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from Service
		if (serviceBound || bindingRequested)
		{
			// Unbinding also covers a binding that was requested but had not connected yet.
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (cacheServiceBound || cacheBindingRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// onServiceConnected restarts the blink after the rebind if the track is still paused.
		stopTitleBlink();

		// Dropped so setTrackTitle and updateServiceState look the views up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and player state whenever the screen leaves the front.
		savePlaybackPosition();
		initialRotation = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable list reacts to the manager's stored status: EXPANDED starts a new
		// expansion, SAVED reloads the file with a 24-hour limit, any other status leaves the list
		// as it is.
		if (playlistExpandable)
		{
			// The ad state is reset only on this expandable path.
			AdManager.reset();
			PlaylistStatus status = Audio549534_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

    // Returns true if the track info dialog was showing or being loaded
    private boolean restoreInstanceState(Bundle savedInstanceState)
    {
        // Restores what onSaveInstanceState wrote under the same keys. Example: a screen rotated
        // while dialog 3 was fetching has "ShowingTrackInfo" false but a "GettingTrackInfo" item,
        // so this returns true and onCreate loads the file with an age limit of 0.
        boolean trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = trackInfoRequested;
        lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

        pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingTrackItem != null)
        {
            trackInfoRequested = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        currentTrackTitle = savedInstanceState.getString("StatusText");
        if (currentTrackTitle != null)
        {
            // Puts the saved title back on screen at once, before any service connection.
            setTrackTitle(currentTrackTitle);
        }

        refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        return trackInfoRequested;
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is open, so a restore otherwise sees null.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and a restore reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
	}

	@Override
	protected void onDestroy()
	{
        // An open fetch is cancelled and the pending item dropped before teardown; audioService is
        // cleared last.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the configuration change, then returns the base class's retained object as is.
		initialRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
	{
        // A white background leaves the bottom bar alone. The base passes -1 when the toolbar
        // background is not a ColorDrawable, and -1 is Color.WHITE (0xFFFFFFFF), so that case
        // leaves the bar as it is too.
        if (swatchBackgroundColor != Color.WHITE)
        {
            toolbarColor = swatchBackgroundColor;
            // After inflation the control bar carries R.id.music_controls and is cast to
            // LinearLayout.
            LinearLayout bottomBar = findViewById(R.id.music_controls);
            if (bottomBar != null)
            {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }

		applyToolbarColors(swatchTextColor);
	}

    private void applyToolbarColors(int toolbarTextColor)
    {
        // White again means no colour supplied. Example: a black swatch text colour sets
        // normalColor to black; white falls back to the toolbar theme's foreground, and with no
        // toolbar theme normalColor keeps its earlier value.
        if (toolbarTextColor != Color.WHITE)
        {
            // Handle custom color
            this.normalColor = toolbarTextColor;
        }
        else
        {
            // Color wasn't supplied
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 is taken as no toolbar theme.
            if (toolbarTheme != 0)
            {
                Context wrapper = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getForegroundColor(wrapper);
                this.normalColor = toolbarTextColor;
            }
        }

        // selectedColor defaults to normalColor and, when a toolbar theme exists, becomes its
        // inactive variant; shuffle and repeat start tinted with it, and the indicator updates
        // switch them to normalColor when their mode is on.
        selectedColor = this.normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context wrapper = ThemeUtils.getThemedContext(this, toolbarTheme);
            selectedColor = ThemeUtils.getInactiveColor(wrapper, this.normalColor);
        }

        ImageView imageView;

        // Play, pause, previous, next, the title and both time texts take normalColor; SRC_IN
        // keeps each icon's shape and replaces its colour.
        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
    }

	private void showRefreshButton()
	{
		// With the menu item present its action view is expanded at once; otherwise the request is
		// remembered in refreshAnimating for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		// From API 23 (M) writing system settings needs the user's grant, checked with
		// Settings.System.canWrite; earlier versions return true here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener that tells them apart by the which argument;
		// dismissing by back or outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex)
	{

		// The request is stored first so onRequestPermissionsResult, which gets only the code, can
		// find the track.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// Check if we have external storage write permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission yet; maybe explain why and request it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code; the system's answer then arrives in
								// onRequestPermissionsResult under that code.
								ActivityCompat.requestPermissions(Audio549534.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission has already been granted just set it

			switch (requestCode)
			{
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other code sets nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Shows an explanation, then opens the system screen where the user lets this app write
		// settings. The result comes back in onActivityResult under request code 50.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        startActivityForResult(intent, 50);
                    }
					break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not read; write access is checked again directly. If granted with a
		// request stored, the flow moves on to the storage permission step; if not, the stored
		// request is dropped.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
				{
					this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ringtone requests from checkStoragePermissionAndSet, and a
		// grant sets the stored track; other codes go to the base class. The stored request is
		// cleared afterwards in every case, granted or not.
		switch (requestCode)
		{
			case 1:
				{
					// An empty result array, as when the request is interrupted, counts as denied.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Permission was granted; set the ringtone
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Permission was granted; set the notification
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Permission was granted; set the alarm
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		// audio_main supplies the toolbar, the music controls stub and the recycler.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

		// Id 2 is the track info dialog, id 3 the progress dialog shown while info is fetched.
		// Managed dialogs are built once and reused, so code that needs a fresh one calls
		// removeDialog first; onPrepareDialog runs on every show.
		switch (id)
		{
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field because onPrepareDialog fills it and onSaveInstanceState
                    // reads its scroll offset.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both dismiss paths clear the flag, so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                    dialog = builder.create();
                }
            break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog with a fetch open cancels it and removes
                        // dialog 3 so the next request builds it anew.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Dialog 2 is filled only while the flag says it is showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream info, description) follows one
                // pattern: with text, its heading, separator line and text are shown; without, all
                // three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is shown, and posted so
                        // it runs after the dialog's text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            break;
            case 3:
                // Dialog 3 starts the fetch for pendingTrackItem each time it is shown, which also
                // restarts a fetch after recreation. With no item an error runnable is posted
                // instead.
                final AudioItem item = pendingTrackItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio549534_ShowTrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // Live streams fetch server metadata unless this URI equals lastBadStreamUri. In that
                // case the dialog opens straight away with empty stream info.
                if (item.type.isLiveStream())
                {
                    String uri = item.uri;
                    if (isDifferentFromLastStreamUri(uri))
                    {
                        // The item is kept pending so it is saved if the screen is recreated
                        // mid-fetch.
                        pendingTrackItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Audio549534_StreamTrackListener(this, item));
                        pendingTask = task;

                        task.execute(new String[] {uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // The listener for files and assets hands its result to the UI thread through
                    // handler, where the progress dialog is removed and dialog 2 filled and shown.
                    TrackInfoCallback fileInfoListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo fileInfo)
                        {
                            // Clearing the pending fields first means a save after this point does
                            // not restart the fetch.
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        // Missing file info leaves album, artist and year empty;
                                        // stream info is cleared for files.
                                        trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
                                        trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
                                        trackInfoYear = fileInfo != null ? fileInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist's folder when one is set.
                    // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                    // empty folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        pendingTask = assetInfoTask;
                        try
                        {
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                assetUri = folder + "/" + assetUri;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then shows the dialog with empty info.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        String fileUri = item.uri;
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                        pendingTask = fileInfoTask;

                        fileInfoTask.execute(new String[] {fileUri});
                    }
                }
            break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated from audio_list_options_menu and trimmed: share kept as an
		// always-shown icon when shareMenuEnabled, refresh kept only while needRefresh.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int icon = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(icon);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// refreshMenuItem is captured here, then a deferred indicator request is replayed now
			// that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base returns its own result combined with the show flag, true here.
		boolean handled = super.onCreateOptionsMenu(menuInflater, menu, true);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Only the stored mode decides: SEQUENTIAL checks the off item, any other mode the
				// on item.
				int menuResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(menuResId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		// Repeat
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuResId;
				// OFF and any unlisted mode both check the off item.
				switch (repeatMode) {
					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						menuResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(menuResId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh:
			{
				// Refresh saves the list position first, then asks the manager to expand the list
				// anew.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stopping goes through startService with the service's stop action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
			}
			break;
			case R.id.share:
			{
				String textToShare = "";

				// With a prepared track the text is listening_to with the now-playing text, unless
				// empty or no_track, plus the item URI for web links. Example: text "Intro" on a
				// web link gives the formatted string, a space, then the URI; with no text, the
				// URI alone.
				if (audioService != null && audioService.isPrepared())
				{
					// Get Track Title
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						// Update the text that will be shared
						textToShare = getString(R.string.listening_to, trackTitle);
					}

					// Get Track URI and append
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink())
					{
						// Update the text that will be shared
						if (textToShare.length() > 0)
						{
							textToShare = textToShare + " ";
						}
						textToShare = textToShare + audioItem.uri;
					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Update the text that will be shared
					textToShare = getNowPlayingText(playlist.getCurrentItem());
				}

				// Fall back to default if necessary
				if (textToShare.length() == 0)
				{
					// Fallback when neither branch produced text: listening_to with the app name.
					textToShare = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(sendIntent);

				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				// The shuffle items leave handled false, so after the change the item is also
				// passed to the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.repeat_mode_off:
			{
				// Repeat items change the mode only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.goto_current_track:
			{
				// Scrolls the list to the current track, if there is one.
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				// The go-to-current item is consumed whether it scrolled or showed the toast.
				handled = true;
			}
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	private void savePlaybackPosition()
	{
		// Records the first fully visible row, 0 when none is, in the activity's private
		// preferences; with a playlist it also stores the player state name and current index.
		// commit writes synchronously before returning.
		if (layoutManager == null)
		{
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

		// Save current view position
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences == null)
		{
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
		{
			return;
		}

		// listIndex is read back by refreshAdapter to restore the scroll.
		editor.putInt("listIndex", index);
		if (playlist != null)
		{
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True when the service's playlist matches the screen's, whether or not audio is playing;
		// a missing service or screen playlist gives false.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A cached file counts only when its name is non-empty and the path the cache service
		// gives for it exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators are redrawn from the stored modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateServiceState()
	{
		// Looks the seek bar up on each call, since onStop drops it; without one nothing else here
		// is refreshed.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// With no service, or the service on another playlist, the controls show idle: seek bar
		// disabled at 0, play button, 0:00 times, no_track title, blink stopped, list redrawn.
		if (audioService == null || (audioService != null && !isCurrentPlaylistPlaying()))
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);
		// For a prepared track the bar's range is its duration and the times come from the
		// service; otherwise progress is only reset to 0.
		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title when the title view or text is
            // unknown, or when no_track is shown; a real title already shown is kept.
            if (titleView == null || currentTrackTitle == null ||
                ((titleView != null && currentTrackTitle != null) && (currentTrackTitle.equals(getString(R.string.no_track)))))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

			int position = audioService.getPosition();
			String currentTime;
			if (position != -1)
			{
				seekBar.setProgress(position);
				currentTime = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				currentTime = "0:00";
			}

			setCurrentTimeText(currentTime);

			// Total Time
			int duration = audioService.getDuration();
			String totalTime;
			// A duration of -1 reads 0:00.
			if (duration != -1)
			{
				totalTime = TimeFormatter.format(duration);
			}
			else
			{
				totalTime = "0:00";
			}

			setTotalTimeText(totalTime);

			// A playing track starts the one-second poller.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener is attached on each call; a user drag seeks the service only when it
		// plays this screen's playlist, but the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// If changing seek position, change stream
				if (fromUser && audioService != null)
				{
					if (isCurrentPlaylistPlaying())
					{
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
        // Pause shows only while playing this screen's playlist, play otherwise; when both views
        // exist exactly one is visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so a new message replaces its text instead of building another.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

	private void stopTitleBlink()
	{
		// Nothing happens while currentTimeView is unknown; otherwise the blink stops and the time
		// text is left visible, whatever phase it was in.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
        currentTrackTitle = trackTitle;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	private void playTrack(int index)
	{
		// Sets the screen's current index, takes the item from the adapter, hands the playlist to
		// the service and starts the track. The index is set even when the adapter has no such
		// item or the service is missing, in which case nothing plays.
		AudioItem audioItem = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem == null || audioService == null)
		{
			return;
		}

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        // The play action is sent as a start command with the track index; a bind follows when not
        // bound, and onServiceConnected then refreshes the controls.
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
        startService(startIntent);

		// The title view is looked up again on the next setTrackTitle.
		titleView = null;

		if (!this.serviceBound)
		{
			bindingRequested = true;
			this.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateServiceState();
		}
	}

	private void expandPlaylist()
	{
		// Expansion goes to the manager as an EXPAND start command: a playlist built from this
		// screen's path, modes and owner becomes the manager's current playlist, and the resource
		// array ids tell it what to expand from.
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549534_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio549534/playlist_992030_841869_549534";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio549534_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549534_track_files);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549534_track_titles);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549534_track_descriptions);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549534_track_types);
		// The file name must match the one used by loadPlaylistFile(), savePlaylistFile() and
		// newLoadIntent().
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549534_playlist.json");
		// Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler below does not
		// call savePlaylistFile itself.
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshButton();
	}

	private void refreshAdapter()
	{
		// The first call creates the adapter with this activity as its click and context
		// listeners; later calls swap the playlist in.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549534));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll goes back to the saved listIndex, 0 if none is stored.
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts a track only when the service is stopped, or paused on another
		// playlist. Example: service paused on this same playlist with autoPlayTrack 2: nothing
		// plays, and autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing requested there is no flag to clear.
				return;
			}

			refreshPending = false;
		}
	}

    private SharedPreferences getPreferences2()
    {
        // Shuffle and repeat modes live in this named file rather than in getPreferences, which is
        // keyed by activity class.
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null)
        {
            // Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; Enum.valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Applies the mode to both playlists, then shows and stores it. Turning shuffle on
        // reorders the screen's playlist and the service's, but the service's is not reordered
        // again when it already has the screen's order, as when both refer to the one instance
        // adopted on connection. Turning it off only sets the mode.
        Playlist currentPlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                {
                    if (!currentPlaylist.hasSameOrder(playlist))
                    {
                        shuffle = true;
                    }
                    else
                    {
                        shuffle = false;
                    }
                }
                else
                {
                    shuffle = true;
                }
                if (shuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name, the form getShuffleMode parses.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        int iconResId;

        if (indicator != null)
        {
            // SHUFFLE keeps the current icon and tints it normalColor; SEQUENTIAL and any other
            // mode reset the shuffle icon and tint it selectedColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iconResId = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconResId = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private Playlist.RepeatMode getRepeatMode()
	{
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null)
        {
            // Same pattern as getShuffleMode, with key "REPEAT_MODE" and default OFF.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service's mode is set before the screen's playlist field; the indicator and
        // preference follow.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        int iconResId;

        if (indicator != null)
        {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in
            // normalColor; OFF and any other mode show the repeat icon in selectedColor. In
            // ALL_TRACKS the second setColorFilter replaces the first.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void loadPlaylistFile(long maxAge)
	{
		// Asks the manager to load the JSON file with the given age limit; the answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549534.PlaylistManager.action.LOAD", null, this, Audio549534_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549534_playlist.json");
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.selratia.falah_masridi.Audio549534.PlaylistManager.action.SAVE", null, this, Audio549534_PlaylistManager.class);
		intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549534_playlist.json");
		// The playlist is placed in the manager's current slot before the SAVE command, since the
		// intent carries only the file name.
		Audio549534_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the screen's playlist to the service and starts its current index, 0 when
			// there is no playlist.
			if (audioService != null)
			{
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", playTrackIndex);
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
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it holds this playlist; otherwise they move
            // only the screen's own index and redraw, with a toast when no playlist exists.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, NO_POSITION among them, are ignored.
		if (index < 0 || index == RecyclerView.NO_POSITION)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// Each item's id is the track index and its group id the action that onContextItemSelected
		// switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play,
		// 12 download, 13 cancel download, 19 delete download.
		if (playlist == null || playlist != null && !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(index);

		if (audioItem != null)
		{
			// Track info is offered only when the item exists.
			contextMenu.setHeaderTitle(audioItem.title);

            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs a phone as well as the flag.
		if (ringtoneEnabled && isCellularPhone())
		{
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// The download items, handled in onContextItemSelected, are offered for tracks that can be
		// downloaded; the cancel item while its download is queued or under way, and the delete
		// item once the cache service holds the track.
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
		{
			contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
			if (audioCacheService != null && audioCacheService.canCancelDownload(audioItem.uri))
			{
				contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			}
			if (audioCacheService != null && audioCacheService.containsItem(audioItem.uri))
			{
				contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	private boolean isCellularPhone()
	{
		boolean phone = false;
		// A missing TelephonyManager counts as a phone; a present one counts only when its phone
		// type is not NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			phone = true;
		}
		return phone;
	}

	private String getRingtoneTypeName(int type)
	{
		int stringId;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(stringId);
	}

	private void setRingtone(int index, int ringtoneType)
    {
        // Checks run in order, each ending with a toast: external storage mounted, a playlist, a
        // valid item, not a live stream, and a phone for the ringtone type. Then
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String typeName = getRingtoneTypeName(ringtoneType);

            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
        {
            audioItem = playlist.getItem(index);
        }

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        // The service's outcome arrives as the RINGTONE_SET or ERROR broadcast registered in
        // onStart.
        startService(intent);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent shareIntent = null;

		// The item id is the track index set in onCreateItemContextMenu; NO_POSITION goes to the
		// base class.
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Track info stores the item and shows dialog 3, whose onPrepareDialog starts the
			// fetch.
			case 6:
            {
                if (this.playlist != null)
                {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
            }
            break;
			case 1:
				// Ringtone, notification and alarm first need write-settings access, then storage
				// permission; codes 1, 2 and 3 follow the request through both steps. The item is
				// consumed even when its flag is off.
				if (ringtoneEnabled)
				{
					if (!canWriteSettings())
					{
						// Requires Manifest.permission.WRITE_SETTINGS as of Android 6.0
						requestWriteSettingsPermission(1, index);
					}
					else
					{
						checkStoragePermissionAndSet(1, index);
					}
				}
				return true;
			case 2:
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						// Requires Manifest.permission.WRITE_SETTINGS as of Android 6.0
						requestWriteSettingsPermission(2, index);
					}
					else
					{
						checkStoragePermissionAndSet(2, index);
					}
				}
				return true;
			case 3:
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						// Requires Manifest.permission.WRITE_SETTINGS as of Android 6.0
						requestWriteSettingsPermission(3, index);
					}
					else
					{
						checkStoragePermissionAndSet(3, index);
					}
				}
				return true;
			case 4:
				if (shareEnabled)
				{
					// Share uses getNowPlayingText for the track; with no track or no playlist a
					// toast appears and the item falls through to the final return true.
					String sharedText = "";
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							// Update the text that will be shared
							sharedText = getNowPlayingText(track);

                            // Fall back to default if necessary
                            if (sharedText.length() == 0)
                            {
                                sharedText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
        		break;
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable())
					{
						boolean download = true;

						if (audioItem.type.isLiveStream())
						{
							download = false;
						}

						if (download)
						{
							// Download and play: a PLAY intent for this track, playlist id and
							// manager prefix is wrapped in a PendingIntent for the cache service.
							// Extras are not part of PendingIntent matching, so each gets a fresh
							// IdGenerator request code to avoid getting back an earlier one with
							// other extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

                            Intent intent3 = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, Audio549534.this, AudioService.class);
                            intent3.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
                            intent3.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                intent3.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent3.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549534_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent3.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
							}
							// A PendingIntent for the manager's load of the same JSON file travels
							// inside the PLAY intent as PLAYLIST_LOAD_INTENT.
							Intent intent4 = Audio549534_PlaylistManager.createLoadIntent(Audio549534.this, "Audio549534_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(Audio549534.this, IdGenerator.next(), intent4, 0);
							intent3.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent3, 0);
							if (autoPlayIntent != null)
							{
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD start command carries the URI, the autoplay flag and
								// the play intent.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent intent5 = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent5.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
									intent5.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
									intent5.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", autoPlayIntent);
									this.startService(intent5);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream())
						{
							// Plain download: a direct call when bound, a DOWNLOAD command with
							// AUTOPLAY false otherwise.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.downloadFile(audioItem.uri);
								return true;
							}
							Intent intent1 = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
							intent1.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
							this.startService(intent1);
							return true;
						}
					}
				}
				break;
			case 13:
				// Cancel needs the bound cache service; otherwise the item falls through to return
				// true.
				if (this.playlist != null && this.audioCacheService != null)
				{
					audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
                // Groups 14 and 15 play the track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
				break;
            // Pause and stop act only on the service's current track of this playlist.
            case 16:
                if (audioService != null && this.playlist != null)
                {
                    boolean sameAsCurrent = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (sameAsCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null)
                {
                    boolean sameAsCurrent = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (sameAsCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            // Restart: the current track seeks to 0 and its stored progress resets; another track
            // only has its stored progress reset, which needs the cache service. The list is
            // redrawn after either.
            case 18:
                if (audioService != null && this.playlist != null)
                {
                    boolean refresh = false;
                    boolean sameAsCurrent = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (sameAsCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete: a direct call when bound, a DELETE command otherwise.
            case 19:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent intent2 = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
						this.startService(intent2);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
        }

		return true;
	}

    private String getNowPlayingText(AudioItem audioItem)
    {
        // A titled track gives its title plus album, artist and year in brackets, comma separated,
        // plus the URI for web links; without a title, the URI alone. Example: title "Intro",
        // album "Live", artist "Band", no year gives "Intro (Live, Band)". The result is wrapped
        // in listening_to even when empty.
        String postedText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || (title != null && title.length() <= 0))
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    postedText = audioItem.uri;
                }
            }
            else
            {
                postedText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                if (album == null)
                {
                    album = "";
                }
                if (artist == null)
                {
                    artist = "";
                }
                if (year == null)
                {
                    year = "";
                }

                boolean haveAlbum = album.length() > 0;
                boolean haveArtist = artist.length() > 0;
                boolean haveYear = year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    postedText = postedText + " (";
                    if (haveAlbum)
                    {
                        postedText = postedText + album;
                        if (haveArtist)
                        {
                            postedText = postedText + ", " + artist;
                        }
                        if (haveYear)
                        {
                            postedText = postedText + ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        postedText = postedText + artist;
                        if (haveYear)
                        {
                            postedText = postedText + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        postedText = postedText + year;
                    }
                    postedText = postedText + ")";
                }

                if (audioItem.isWebLink())
                {
                    if (postedText.length() > 0)
                    {
                        postedText = postedText + " ";
                    }
                    postedText = postedText + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, postedText);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Clears the pending fetch, then on the UI thread removes the progress dialog, fills the
        // fields and shows dialog 2.
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by identity; with it or null only the item's
                    // title shows and stream info is blank.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String NL = System.getProperty("line.separator");

                        // A song title from the server goes under the item title after a blank
                        // line.
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + NL + NL + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream info lists status, current and unique listeners, peak, maximum
                        // and bitrate, one per line; a non-zero status reads as online.
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Stream results have no album, artist or year.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastStreamUri(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastStreamUri(String uri)
    {
        // A null URI counts as not different, so it never starts a metadata fetch.
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    // Reconciles cache records with the playlist, the files on disk and the player, reading and
    // writing the activity's fields from the worker thread. It returns whether any record changed,
    // and onPostExecute then redraws the list.
    final class CacheSyncTask extends AsyncTask
    {
        Audio549534 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean isAutoDownloadAllowed = NetworkState.isCacheAllowed();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // currentItem stays AudioItem.empty() unless the service holds this playlist;
                    // isCurrentItem compares each track with it.
                    AudioItem currentItem = AudioItem.empty();
                    boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylistPlaying)
                    {
                        currentItem = audioService.getCurrentItem();
                    }

                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A kept (cached) track only counts as cached when auto-download is
                                // allowed and the file named in the cache record still exists.
                                // Otherwise it is marked uncached, even if the file is present.
                                if (cacheItem.cached)
                                {
                                    // If kept, must be cached unless "No auto download"
                                    boolean cached = isAutoDownloadAllowed &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached)
                                    {
                                        // Mark cached items as uncached in case the file is gone
                                        activity.audioCacheService.markCached(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Update cached items in case the file is gone
                                    boolean cached = isAutoDownloadAllowed &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    // Example: a DOWNLOADED record with auto-download allowed and
                                    // its file present is marked cached; with the file gone it
                                    // drops to NONE.
                                    if (cached)
                                    {
                                        // Mark as cached since the file is still there
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed and
                                // the track is downloadable and not live; a record left PLAYING or
                                // STREAMING that is not the service's current track is set
                                // STOPPED.
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Download queued items when downloading is allowed
                                    boolean isLive = audioItem.type.isLiveStream();
                                    if (audioItem.isDownloadable() && !isLive)
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentPlaylistPlaying || !isCurrentItem)
                                    {
                                        // Mark old as stopped
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (currentPlaylistPlaying && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only kept flags and DOWNLOADED records are checked; no
                    // playback states change.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    // If kept, must be cached unless "No auto download"
                                    boolean cached = isAutoDownloadAllowed &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached)
                                    {
                                        // Mark cached items as uncached in case the file is gone
                                        activity.audioCacheService.markCached(uri, false);

                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Update cached items in case the file is gone
                                        boolean cached = isAutoDownloadAllowed &&
                                                activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (cached)
                                        {
                                            // Mark as cached since the file is still there
                                            activity.audioCacheService.markCached(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread; a cancelled task or no change leaves the list as is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist or none, so these
            // controls follow only this screen's playlist.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

			if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateExtra = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
				int playerType = intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateExtra);
				switch (state)
				{
					case Stopped:
                    {
                        // Stopped resets bar, time and buttons and empties the title unless it
                        // already reads no_track.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if (currentTrackTitle != null && !(currentTrackTitle != null && (currentTrackTitle.equals(getString(R.string.no_track)))))
                        {
                            setTrackTitle("");
                        }
                    }
					break;
					case Preparing:
					{
						// Preparing shows the new title and the pause button with the time back at
						// 0:00.
						if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing:
                    {
                        // Playing refreshes all controls, which also starts the progress poller.
                        updateServiceState();

                        updatePlayPauseButtons(true);

						stopTitleBlink();
					}
					break;
					case Paused:
						// Paused shows play and blinks the time.
						updatePlayPauseButtons(false);

						startTitleBlink();
						break;
					default:
					break;
				}

				// The list is redrawn on every state change so row states follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
            else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				String nowPlayingText = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while stopped with a real
				// title shown clears the title instead.
				if (nowPlayingText == null || (nowPlayingText != null && nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
						if (currentTrackTitle != null && !(currentTrackTitle != null && (currentTrackTitle.equals(getString(R.string.no_track)))))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result changes the screen.
			if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action))
			{
			}

		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();

			// A loaded file replaces the screen's playlist. currentPlaylistPlaying is worked out
			// against the old playlist before the swap, and is also true when the service has no
			// playlist.
			if ("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean currentPlaylistPlaying = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist)))
					{
						currentPlaylistPlaying = true;
					}
				}

				// Reassign
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Stored modes override whatever the file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromFile = Audio549534_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null)
				{
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    // Runs after playlist is reassigned, so the service is compared against the
                    // loaded list.
                    tryToSync(playlist);

					refreshAdapter();

					updateModeIndicators();

					// The loaded list is saved back through the manager right away.
					savePlaylistFile();

					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
                            startTitleBlink();
						}
					}
				}
			}
			else if ("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable file the list is expanded from the resource arrays instead.
				expandPlaylist();
			}

			else if ("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Same as a load, except no save is started here and the refresh indicator is
                // hidden at the end, whether or not a playlist arrived.
                boolean currentPlaylistPlaying = false;
				if (audioService != null)
				{
				    if (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist)))
					{
						currentPlaylistPlaying = true;
					}
				}

				// Reassign
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromFile = Audio549534_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null)
				{
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    tryToSync(playlist);

					refreshAdapter();

					updateModeIndicators();

					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshButton();
			}

			else if ("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.selratia.falah_masridi.Audio549534.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING changes the screen, by hiding the refresh indicator; a
				// STATUS extra, when present, must name a PlaylistStatus.
				String status = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
						case ERROR_LOADING:
                            break;
						case ERROR_SAVING:
                            break;
					}
				}
			}

		}

        private void tryToSync(Playlist playlistFromFile)
        {
            // Points the service at the file's playlist while keeping its place. When the
            // service's list differs but matches, the current index is kept if it still points at
            // the playing item, else found by item, else by URI. Example: service index 3 whose
            // item differs, playing item at 5 in the file: index 5 is set.
            if (audioService != null && playlistFromFile != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null)
                {
                    Playlist.prepare();
                    // Both callers set playlist to playlistFromFile beforehand, so this compares
                    // with the file's list.
                    if (!currentPlaylist.isEqualTo(playlist))
                    {
                        // A service playlist that does not match is left as it is and the method
                        // returns.
                        if (!currentPlaylist.matches(playlistFromFile))
                        {
                            return;
                        }

                        int position = currentPlaylist.getCurrentIndex();
                        if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem()))
                        {
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (currentAudioItem != null)
                            {
                                position = playlistFromFile.indexOf(currentAudioItem);
                                if (position == -1)
                                {
                                    position = playlistFromFile.indexOfUri(currentAudioItem.uri);
                                }
                            }
                            else
                            {
                                position = -1;
                            }
                        }
                        // An index not found (-1) leaves the file's current index unchanged.
                        if (playlistFromFile.isValidIndex(position))
                        {
                            playlistFromFile.setCurrentIndex(position);
                        }
                    }
                    // Make sure that the service's state (i.e., playing) is reflected in the playlist itself
                    playlistFromFile.playerState = audioService.getState();
                }

                // Reached whenever the service exists and no mismatch returned early; a service
                // with no playlist also receives the file's list.
                audioService.setPlaylist(playlistFromFile);
                audioService.startIndex = 0;
            }
        }
    }
}
