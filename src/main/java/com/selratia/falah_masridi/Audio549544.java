/*
 * Shows a list of audio tracks with playback controls, and controls playback through a bound
 * AudioService while a second bound AudioCacheService tracks downloads. An expandable playlist is
 * loaded or expanded by Audio549544_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and then mergePlaylist and setupPlaylistAdapter; any other playlist is
 * built at once from resource arrays. onStart binds both services and registers four local
 * receivers, and onStop undoes each step, so the bound and bind-requested flags must stay paired
 * with those calls. The UI playlist and the service's playlist are compared with matches(): prev,
 * next, pause and the receivers act on the service only when they match. Shuffle and repeat modes
 * live in shared preferences and are copied onto each playlist that is loaded or expanded.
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
 * Acts as the click, item-click and context-menu listener for its own controls and for
 * PlaylistAdapter, so every user action on the list or the control bar ends up in a method of this
 * class.
 */
public class Audio549544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, if the
     * permission was granted, retries the ringtone request held in the pending fields.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate id space
     * from the permission codes below, so equal numbers do not clash.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * These codes are passed to requestPermissions and also kept in pendingRequestCode, where they
     * choose the RingtoneManager type in checkPermissionAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the max-age extra of a playlist manager
     * load request, from onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    private static boolean DISABLE_NOTIFICATION_SOUND_HACK_ON_6P = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppColors, and the share actions use it to
     * look up the app name.
     */
    int themeColor = -1;
    /**
     * Both fields are -1 when no ringtone request is waiting. They carry the request code and
     * playlist index across the asynchronous permission dialog, the settings screen and the
     * permission result, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart, because the setting may have changed while
     * the activity was stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop. A
     * null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * One Toast is reused by showToast, so a quick run of mode changes replaces the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both colours are replaced in applyToolbarColors, which onCreate calls. defaultIconColor
     * tints play, pause, prev, next and the text views; activeIconColor tints the shuffle and
     * repeat indicators and their off states.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * Each flag decides whether its entry is added in onCreateItemContextMenu and whether
     * onContextItemSelected acts on it; shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Most methods check it for null,
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Cached lookup of the track title view; it is nulled in playTrackAt and onStop so
     * setTrackTitle finds it again. currentTitle keeps the text even when no view is found, and is
     * saved in the instance state.
     */
    private TextView titleView;
    private String currentTitle;
    /**
     * Flipped on every tick of blinkHelper, so the current-time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * bindRequested becomes true as soon as bindService is called, serviceBound only when the
     * connection callback runs. onStop unbinds if either one is set, so a bind still in progress
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and the asset error
     * path use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Text shown by the track-info dialog. It is written by showTrackInfo, saved in
     * onSaveInstanceState and read back in onCreate, so onPrepareDialog can fill the dialog again
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live stream whose URI equals this value is not queried for info again; isNewStreamUri
     * compares against it. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * Started once the cache service connects and cancelled in onStop; its loop checks isCancelled
     * before each playlist item.
     */
    private Audio549544.SyncCacheTask syncCacheTask;
    /**
     * Track index from the launching intent, -1 when there is none. It is cleared once it has been
     * handled, in setupPlaylistAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Bound in onStart and in playTrackAt. Connecting joins the UI playlist with the service's
     * playlist and then starts any auto-play request that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands out a ServiceBinder whose serviceReference holds the service
            // instance. `audioService` must be assigned before refreshPlaybackUi below, because
            // that method reads it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Blink the current time while paused
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startCurrentTimeBlink();
            }

            // A non-empty service playlist that matches ours replaces the UI instance, so both
            // sides share one object and its current index. A null or empty service playlist (size
            // 0) receives ours instead.
            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    // If the UI's playlist is the same as the AudioService's playlist, use the service's one
                    if(playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Playback restarts from index 0 with auto-resume off on both branches, so
                        // connecting never resumes an old position by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Assign the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending, and both are
                // cleared so a later reconnect does not play again. For example, AutoPlayTrack = 3
                // calls playTrackAt(3) and sets autoPlayTrack back to -1. Here the track starts
                // whatever the service's state is.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs after binding because getShuffleMode and getRepeatMode can fall back to the
            // service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference and bindRequested
            // stays true, so onStart does not bind again until onStop has reset both.
            serviceBound = false;
        }
    };
    /**
     * The playlist behind the list view. It may be replaced by the service's matching instance, or
     * by the one the playlist manager publishes after a load or an expansion.
     */
    private Playlist playlist;
    // Task that fetches the track info
    TrackInfoTask pendingTask;
    // The item we're getting data about
    AudioItem pendingItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTrackTask;
    /**
     * True when the track arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart checks the manager's status, and it
     * survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * refreshMenuItem exists only while needRefresh keeps the refresh entry in the menu.
     * refreshAnimating records a start request made before the menu existed, and
     * onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set while the activity is being kept across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Bound in onStart. Connecting moves the service to the shared cache file and then starts a
     * pass that brings the cache states in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service: the ServiceBinder's serviceReference holds
            // the instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the file, and merge the old file if it exists
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549544_cache.dat");

            // Sync the cache state to the playlist state
            syncCacheTask = new SyncCacheTask();
            // Must be set before execute(), because onPreExecute reads the playlist and both
            // services through it.
            syncCacheTask.activity = Audio549544.this;
            syncCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping pendingTrackTask here keeps it from outliving the cache service connection.
            cacheBound = false;
            pendingTrackTask = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each tick flips the current-time view. blinkState starts false, so the first tick hides the
     * view and the next one shows it again. The tick does nothing while the view has not been
     * looked up yet.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Polls the service once per 1000 ms and re-posts itself only while the service reports
     * playing, so a pause or a stop ends the chain after its next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null)
                return;

            if(seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of a formatted time.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // If we're playing, keep the progress runnable going
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. It is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Creates the PlaylistAdapter once and afterwards only swaps its playlist, then restores the
     * scroll position and starts any pending auto-play. Called from onCreate for a plain playlist
     * and from the manager receiver after each load or expansion.
     */
    private void setupPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549544);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from the named file in
        // getPrefs that holds the modes. "listIndex" is written by savePlaybackState.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no playlist or no bound service yet, both requests stay set so onServiceConnected
        // can start them later.
        if(playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or is paused on a
            // different playlist. A track paused on this same playlist is never overridden.
            // The request is cleared either way.
            if(autoPlayTrack >= 0) {
                boolean differentPlaylists = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean differentPlaylists = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549544_activity_title);

        // The stub becomes the control bar. NO_ID leaves the inflated root with the id from its
        // own layout instead of the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout. Only the ones found get this activity as their
        // click listener, and onClick tells them apart by view id.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check; the list and the playlist adapter rely
        // on it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, because the share actions read it to look up the app name.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        // Becomes true only when the saved state holds an item whose track info was being fetched;
        // below, that sets the load age to 0.
        boolean loadingComplete = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored under the key that onSaveInstanceState writes.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item implies that the task is also pending
            loadingComplete = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before any service is bound.
            currentTitle = savedInstanceState.getString("StatusText");
            if(currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            // Refresh-animation and refresh-menu state come back from the bundle, so a recreation
            // during an expansion keeps the spinner and the refresh entry.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if(intent != null) {
            // -1 is the default when the launching intent carries no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist or expand it if necessary
        if(!Audio549544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549544_track_types, R.array.Audio549544_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded. Launch the playlist manager to do that.
                needRefresh = true;
                boolean forcePlaylistExpansion = !showingTrackInfo && !loadingComplete;
                loadPlaylist(forcePlaylistExpansion ? MILLISECS_PER_DAY : 0);
            } else {
                // A playlist that is not expandable is built here at once from the four resource
                // arrays, with the saved modes, and the adapter is attached without waiting for
                // any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio549544/playlist_992030_841869_549544";
                builder = builder.withResources(this, R.array.Audio549544_track_files, R.array.Audio549544_track_titles, R.array.Audio549544_track_descriptions, R.array.Audio549544_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupPlaylistAdapter();
            }
        }
        else {
            // If we're not reloading the activity, and we have a new expandable playlist,
            // mark that we need a refresh
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549544_track_types, R.array.Audio549544_track_files);
                needRefresh = playlistExpandable;
            }

            // Set the refresh animation because the PlaylistManager is already working
            if (Audio549544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is read once at creation and kept in displayRotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the icon colour from the toolbar theme, until
        // onToolbarSwatchReady supplies a real colour.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * ours. It gates prev, next, the seek bar, the pause button and every AudioServiceReceiver
     * broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;

        switch(v.getId()) {
            // Play always hands our playlist to the service, even when it is playing another one,
            // and asks it to play our current index, or 0 when there is no playlist.
            case R.id.play: {
                if(audioService != null) {
                    // Assign the current playlist so we play from the correct one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    Audio549544.this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause and stop go to the service as action intents through startService instead of
            // direct method calls; nothing happens before the service is bound.
            case R.id.pause:
                if(audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                break;

            // If the service is playing our playlist, it moves to the previous track. Otherwise
            // only the local cursor moves and the list is redrawn to show the new current row.
            // With no playlist, a toast is shown.
            case R.id.prev:
                if(isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same three cases as prev. The local advance passes MANUAL as its reason.
            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Shuffle has two states; each press sets the other one and shows a toast.
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each press moves to the next mode: OFF → ONE_TRACK → ALL_TRACKS → OFF.
            case R.id.indicator_repeat: {
                // Cycle through the repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
        }
    }

    /**
     * Asks the manager to expand the playlist. The playlist handed over carries the path, the
     * modes and the owner class but no resource arrays, which travel as extras instead.
     * SAVE_AFTER_EXPANDING asks for the result to be stored. The result comes back as
     * PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549544.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio549544_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio549544/playlist_992030_841869_549544";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist tempPlaylist = builder.build();
        // Published through the manager's static slot before startService, so the manager finds it
        // when the intent is handled.
        Audio549544_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549544_track_files);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549544_track_titles);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549544_track_descriptions);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549544_track_types);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549544_playlist.json");

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the
     * second one by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549544.PlaylistManager.action.LOAD", null, this,
                Audio549544_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549544_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549544.PlaylistManager.action.SAVE", null, this,
                Audio549544_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549544_playlist.json");
        // The playlist must be published before startService, because the save intent names only
        // the file and not the playlist.
        Audio549544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The local current index moves even when no service is bound. The service is asked to play
     * only when the adapter returns an item and the service exists; playback starts from index 0
     * with auto-resume off.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
        }

        if(item != null && audioService != null) {
            // Assign the current playlist so we play from the correct one
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", position);
            startService(intent);

            // Set the title to null so that when the service informs us it's playing, we change it
            titleView = null;

            // Without a binding, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls. When already bound, the refresh happens here.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String lowerName = "Audio".toLowerCase();
        return lowerName + "_event";
    }

    /**
     * Counts a missing TelephonyManager as having a radio. Only PHONE_TYPE_NONE, as on a device
     * without telephony, returns false, and that hides the ringtone entry.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The group id names the action and the item id carries the list position;
     * onContextItemSelected reads both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info, 11–13 and 19 download actions.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio as well as the flag; the other sound types need only
            // their flags.
            if(ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download items, handled in onContextItemSelected, are offered for tracks that can
            // be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the cache service holds the track.
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if(audioCacheService != null && audioCacheService.canCancelDownload(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if(audioCacheService != null && audioCacheService.containsItem(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs on return from the write-settings screen. If the permission was granted, the stored
        // request resumes with the storage-permission step; if it was refused, it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M the system grants write-settings access at install time, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menu = item.getItemId();
        // An item id of -1 carries no list position, so the base class handles it.
        if(menu == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the context menu item
        switch(item.getGroupId()) {
            // Ringtone, notification and alarm share one flow. If settings can be written, the
            // flow goes straight to the storage-permission check; otherwise the user is first sent
            // to the settings screen, and onActivityResult resumes the flow.
            case 1:
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(PERMISSION_REQUEST_RINGTONE, menu);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menu);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION, menu);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menu);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(PERMISSION_REQUEST_ALARM, menu);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menu);
                    }
                }
                break;

            // Shares the selected item's description as plain text. The app-name fallback applies
            // only when the description comes back empty.
            case 4: {
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menu);
                        if(selectedItem != null) {
                            String trackInfo = describeTrack(selectedItem);
                            if(trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog; the lookup starts in
            // onPrepareDialog for DIALOG_GETTING_TRACKINFO.
            case 6:
                // Get track info
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menu);
                    if(selectedItem != null) {
                        // Show dialog and get the info asynchronously
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            // Builds a play intent for the service that is fired after the download finishes. It
            // carries the track index, the playlist id, the manager's action prefix, the title,
            // and a pending load intent, so the service can reload the playlist first. Each
            // PendingIntent gets a fresh request code from IdGenerator, which keeps it from
            // merging with an earlier one.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menu);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int RC = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;

                        // Create a pending intent for the AudioService to handle when the track has downloaded
                        Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", menu);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549544_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio549544_PlaylistManager.createLoadIntent(this, "Audio549544_playlist.json");

                        final int rc2 = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, rc2, loadIntent, 0);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, RC, playIntent, 0);
                        if(autoPlayIntent != null) {
                            // The PendingIntent gets sent after the download has finished
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same route as download-and-play, but with no play intent and AUTOPLAY false.
            case 12:
                // Download without playing
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menu);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                // Cancel loading
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(menu);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the row, as tapping it does.
            case 14:
            case 15:
                playTrackAt(menu);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the row is the current item of the service's matching playlist; for
            // any other row nothing happens.
            case 16:
                // If we're currently playing the menu item, send a pause intent to the service
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menu)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                break;

            case 17:
                // If we're currently playing the menu item, send a stop intent to the service
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menu)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Audio549544.this.startService(intent);
                }
                break;

            // For the track the service is playing, seeks to 0 and also clears the stored
            // progress. For any other row, only the stored progress in the cache is cleared. The
            // list is redrawn only when one of these happened.
            case 18:
                // Restart the item from the beginning
                if(audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menu)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(menu), 0);
                        }
                        restarted = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(menu), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting falls back to a DELETE intent when the cache service is not bound.
            case 19:
                // Delete the file from the cache
                if(playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(menu);
                    if(selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its guard stopped any
        // action.
        return true;
    }

    /**
     * Stores the code and index first, because the dialog, the permission prompt and
     * onRequestPermissionsResult all complete later and read them from the fields. If the user
     * denied storage access before, a rationale dialog comes first; OK asks again, and Cancel or
     * back clears the request.
     */
    private void checkPermissionAndSetRingtone(int permissionRequestCode, final int itemIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We need permission to write the ringtone file.
            // Show an explanation if the user has previously denied permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Do the request again
                                ActivityCompat.requestPermissions(Audio549544.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending request codes
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the pending request codes
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            }
            else {
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            // Permission granted, so proceed
            switch(permissionRequestCode) {
                // The permission is already held, so the request code is mapped to its
                // RingtoneManager type and the pending fields are cleared.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending request codes
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without a radio. Only
     * then does SetRingtoneService get the item, the playlist folder and the type. Each failed
     * check shows its own toast.
     */
    private void setRingtoneOfType(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if(selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int itemIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneIndex = itemIndex;
        // Display a dialog asynchronously
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the pending request codes
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Reset the pending request codes
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    /**
     * Gives the localised name used in the error toasts. Any type other than the three
     * RingtoneManager constants throws; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty. For example, title "Song", artist "A", album "B" gives "Song (A, B)". Web
     * links add the URI after a space. Without a title, the URI alone is used. The result is
     * always wrapped in the listening_to string, even when it is empty.
     */
    private String describeTrack(AudioItem item) {
        String status = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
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
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                status = title;

                if (item.isWebLink()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    status = item.uri;
                }
            }
        }

        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * Clears the pending task and item right away, then posts the UI work: it removes the progress
     * dialog, fills the track-info fields, and shows DIALOG_TRACKINFO, whose content
     * onPrepareDialog sets.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio549544.this.removeDialog(DIALOG_GETTING_TRACKINFO);

                    String nl = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // The info counts only when it is a different object from TrackInfo2.empty().
                    // When the song title is known, it goes after the item title, separated by a
                    // blank line.
                    if(info != null && info != TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        StringBuilder builder = new StringBuilder();
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl;
                            trackInfoTitle += nl;
                            trackInfoTitle += info.getSongTitle();
                        }
                        // A non-zero status is shown as online and zero as offline; the listener
                        // and bitrate lines follow, one per line.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the scroll position starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    Audio549544.this.showDialog(DIALOG_TRACKINFO);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by `which`. Dismissing by back or
     * by touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key matches one that onCreate reads back. The pending item is written only when one
        // exists, which lets onCreate tell that a lookup was running.
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item and title metadata
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", currentTitle);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549544_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the activity leaves the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Refreshes the player type, binds both services unless a bind is active or pending,
        // registers the four local receivers, then redraws the controls. With no service bound
        // yet, that redraw shows the idle state.
        super.onStart();

        // Get the settings that may have changed while we weren't running
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            // The bind intent carries the START action; BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the AudioService
        if(audioServiceReceiver == null) {
            // The receivers listen only through LocalBroadcastManager, so they hear broadcasts
            // sent inside this app's process.
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen to the Set Ringtone Service
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen to the Audio Playlist Manager
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Listen to the Audio Cache Service
        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist when the manager is not already saving or
        // expanding it, cancels the cache sync, unbinds, unregisters the receivers, drops the
        // cached views and stops the blink and the refresh spinner.
        super.onStop();

        if(playlistExpandable && !Audio549544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        // unbindService is called for a pending bind as well as a completed one, and the flags are
        // reset so the next onStart binds again.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Reset the views so they get looked up next time
        titleView = null;
        seekBar = null;

        resetCurrentTimeBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // After a return from the background, an expandable playlist follows the manager's last
        // status: EXPANDED expands again, and SAVED reloads with the one-day max age. Any other
        // status changes nothing.
        super.onRestart();

        // If the playlist is expandable, check the PlaylistManager's status
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio549544_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel the pending task so we don't get data back when we don't expect it
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Set the share menu's icon
            MenuItem itemMenu = menu.findItem(R.id.share);
            if(itemMenu != null) {
                itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(itemMenu != null) {
                    itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // User chose the "Refresh" item, refresh the playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                r = true;
                break;

            case R.id.stop:
                // User chose the "Stop" item, stop the audio playback
                if(audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Audio549544.this.startService(intent);
                }

                r = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track, if there is one.
                if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                r = true;
                break;

            case R.id.share: {
                // Create a string describing the currently playing track, if we're playing one.
                String status = "";
                if(audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isWebLink()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }
                if(status.length() == 0) {
                    status = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                this.startActivity(intent);

                r = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    r = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    r = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    r = true;
                }
                break;

            default:
                break;
        }
        if(r == false) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the player state name and the current index. commit() writes synchronously, so the values
     * are on disk before the activity goes further.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file that holds PLAYLIST_MODE and REPEAT_MODE, separate from this activity's
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF gets the repeat icon tinted with activeIconColor; ONE_TRACK gets the repeat-one icon,
     * and both ONE_TRACK and ALL_TRACKS end with defaultIconColor. applyToolbarColors sets
     * activeIconColor to the theme's inactive colour, so the off state looks dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL tints the icon with activeIconColor and SHUFFLE with defaultIconColor; the
     * SHUFFLE case keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reads the saved name, defaulting to SEQUENTIAL when no key exists. Enum.valueOf throws for
     * an unknown name, so the fallbacks to the playlist and then the service apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if(shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, under the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if(repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it, sets the mode on the service's
     * playlist, persists the name, and shows the toast if text was given. The menu calls it with
     * null and gets no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist gets its field
     * set; the name is then saved, like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    /**
     * Creates the Toast on first use and afterwards only changes its text, so consecutive messages
     * replace one another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACKINFO: {
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds it again and starts a new lookup.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio549544.this.removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Set the values of the text boxes when showing the dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACKINFO:
                // Runs on every showDialog. Each section's heading, divider and text are shown
                // only when its text is non-empty and hidden otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    // Set the text and make visible or invisible all the info
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hv != null) { hv.setVisibility(View.VISIBLE); }
                        if (lv != null) { lv.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (hv != null) { hv.setVisibility(View.GONE); }
                        if (lv != null) { lv.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hv != null) { hv.setVisibility(View.VISIBLE); }
                        if (lv != null) { lv.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (hv != null) { hv.setVisibility(View.GONE); }
                        if (lv != null) { lv.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hv != null) { hv.setVisibility(View.VISIBLE); }
                        if (lv != null) { lv.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (hv != null) { hv.setVisibility(View.GONE); }
                        if (lv != null) { lv.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hv != null) { hv.setVisibility(View.VISIBLE); }
                        if (lv != null) { lv.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (hv != null) { hv.setVisibility(View.GONE); }
                        if (lv != null) { lv.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hv != null) { hv.setVisibility(View.VISIBLE); }
                        if (lv != null) { lv.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll the contents to the saved position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new text is in place,
                                // which restores a position saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (hv != null) { hv.setVisibility(View.GONE); }
                        if (lv != null) { lv.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }
                }
                break;

            // Chooses the lookup by kind of item: a live stream goes to StreamInfoTask unless its
            // URI is the last bad one, an asset goes to AssetInfoTask, and anything else goes to
            // FileInfoTask. The running task is kept in pendingTask so it can be cancelled.
            case DIALOG_GETTING_TRACKINFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals `lastBadStreamUri` is not queried again. It
                        // gets the empty info right away.
                        if (isNewStreamUri(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio549544_StreamTrackListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio549544_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Use an asset task which reads the file from the assets
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder uses the URI as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Reset the pending task
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio549544_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // A normal file info task for non-asset files
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed on the next loop
                    // pass, not while it is being prepared, with the error toast.
                    if(handler != null) {
                        handler.post(new Audio549544_ShowTrackInfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null URI counts as not new, so no stream lookup starts for it.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks the path that the service gives
     * for that name on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Mirrors the service's state in the control bar. Every broadcast is ignored unless the
     * service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if(isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title and the pause button and sets the progress to
                    // zero; Stopped clears a real title; Playing redraws everything; Paused starts
                    // the blinking time.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        // If the current status isn't "no track", then clear it
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        break;

                    default:
                        break;
                }

                // Update the state of the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // after the service has stopped blanks a real title instead of showing it.
                String nowPlaying = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && currentTitle != null
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if("com.selratia.falah_masridi.broadcast.ERROR".equals(intentAction)) {
                // Error messages replace the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only sets
     * refreshAnimating, which onCreateOptionsMenu and the saved instance state carry forward.
     */
    private void startRefreshAnimation() {
        // If the menu item isn't there yet, remember to start animating it once it is
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar if needed and sets the progress and the current-time label back to
     * zero.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks up the seek bar again, because onStop cleared it. If the service is playing our
     * playlist, the bar is enabled with the service's duration and position and a seek listener is
     * installed; otherwise the bar, times, title and buttons return to the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no title is set, or the
                    // placeholder is shown, so a text already received from a broadcast is kept.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String durationString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        durationString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(durationString);

                    // A duration of -1 shows 0:00 as the total instead of a formatted time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only while it plays our
                        // playlist; changes made in code, such as from the progress poller, come
                        // with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The three setters share one pattern: look up the view on first use, then set its text only
     * if it exists.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The title is stored before the view lookup, so it survives into the saved state even
        // when the view is missing.
        currentTitle = title;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible, whenever both are in the layout. Pause shows only
     * while playing and while the service's playlist matches ours.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if the currently playing playlist is ours
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startCurrentTimeBlink() {
        if(blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and forces the time visible, so a stop in the middle of a blink never leaves
     * it hidden. Nothing happens until the time view has been looked up.
     */
    void resetCurrentTimeBlink() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            // Make the currentTime view visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int iconColor) {
        if (controlsColor != -1) {
            this.toolbarColor = controlsColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(iconColor);
    }

    /**
     * -1 takes the foreground colour of the toolbar theme, and a missing theme (resource id 0)
     * keeps the previous colour. activeIconColor becomes the theme's inactive version of that
     * colour and is used for shuffle and repeat.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            defaultIconColor = color;
        }
        activeIconColor = defaultIconColor;

        int cgColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            cgColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
            activeIconColor = cgColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(defaultIconColor);
        }

        tv = findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(defaultIconColor);
        }

        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(defaultIconColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives the manager's results. playStateMatched is computed before the playlist field is
     * replaced; it is true when the service has no playlist or its playlist matches the old UI
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            boolean playStateMatched = (audioService != null ?
                    (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)) : false);

            if("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static slot. The loaded playlist gets
                // the saved modes, is merged with the service's state, shown, written back with
                // savePlaylist, and the controls are redrawn.
                Playlist restoredPlaylist = Audio549544_PlaylistManager.getCurrentPlaylist();
                if(restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    // The loaded playlist doesn't have the current settings so we override them
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    if(playStateMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startCurrentTimeBlink();
                    }
                }
            }
            else if("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The playlist wasn't loaded, so we need to expand it
                expandPlaylist();
            }
            else if("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Set the modes back onto the playlist, as the expanded one doesn't have them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio549544_PlaylistManager.getCurrentPlaylist();
                if(restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateModeIndicators();

                    if(playStateMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if("com.selratia.falah_masridi.Audio549544.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Of the error statuses, only a failed expansion stops the spinner;
                // PlaylistStatus.valueOf throws for a name it does not know.
                String statusName = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the service's current track and player state in the new playlist. If the service's
     * playlist is a different list that does not match, the method returns before touching the
     * service. Otherwise the new playlist is handed to the service from index 0.
     */
    private void mergePlaylist(Playlist playlist) {
        // Keep the current track and player state of the service's playlist in the new playlist
        final Playlist newPlaylist = playlist;
        if(audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if(!currentPlaylist.isEqualTo((Object) this.playlist)) {
                    if(!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item being played.
                    // Otherwise that item is searched for in the new list, first as an object and
                    // then by URI. For example, with an old index of -1 and the item at position 6
                    // of the new list, the new index becomes 6.
                    if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the item that's playing in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Runs whenever the service has a playlist, so the new list reports whether the
                // service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }

            // Assign the playlist to the service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that keeps each playlist item's cache state consistent with the files on
     * disk and with what the service is playing. It works on the playlist and services taken from
     * the activity on the UI thread before it starts. The field `activity` must be set before
     * execute(), or onPreExecute fails on the first access.
     */
    final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
        Audio549544 activity;
        private Playlist syncPlaylist;
        private AudioCacheService cacheService;
        private AudioService playerService;

        @Override
        protected final void onPreExecute() {
            // Copied on the UI thread before the background work, so doInBackground does not read
            // the activity's fields.
            syncPlaylist = activity.playlist;
            cacheService = activity.audioCacheService;
            playerService = activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object... objects) {
            boolean changed = false;
            if(syncPlaylist != null && cacheService != null) {
                // allowAutoCache decides whether cached files count as present; allowDownload
                // decides whether queued items start downloading during this pass.
                boolean allowAutoCache = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if(playerService != null) {
                    boolean service = syncPlaylist.matches(playerService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for its
                    // current item, and serviceCurrent is still tested against it.
                    AudioItem serviceItem = (service ? playerService.getCurrentItem()
                            : AudioItem.empty());
                    int numItems = syncPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean serviceCurrent = item.matches(serviceItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A cached flag whose file is gone, or is not allowed, is cleared;
                                // a DOWNLOADED entry becomes cached when its file exists and is
                                // allowed, and goes back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(allowAutoCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        cacheService.markCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Synch with cache contents
                                    if (allowAutoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        cacheService.markCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!service || !serviceCurrent)) {
                                    // Reset streaming status if this is a different item
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current track, set the status to playing or paused
                            if(service && serviceCurrent) {
                                // The current item becomes STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused; in any other service state
                                // its status is left alone.
                                CacheItem.CacheState newState;
                                if(playerService.isPlaying()) {
                                    newState = (playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else if(playerService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Scan through items and if they're marked as cached, verify they exist
                    int numItems = syncPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (allowAutoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.markCached(url, false);
                                } else {
                                    // Synch with cache contents
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowAutoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        cacheService.markCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // One flag for the whole pass, so the list is redrawn at most once per sync.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass never touches the list, because onStop may already have torn it
            // down.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
