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
 * Plays the playlist built from the Audio549633 resource arrays. It keeps the playlist in step
 * with the AudioService, which it binds in onStart and unbinds in onStop, and with the
 * AudioCacheService. Playlists that can expand are loaded, expanded and saved through
 * Audio549633_PlaylistManager, and the results come back as local broadcasts.
 */
public class Audio549633 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reconciles the cache service's per-item state with the playlist and the player. The activity
     * field must be set before execute(), because doInBackground dereferences it without a null
     * check. The result is true only when some cache state changed, and only then is the list
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask
        <Object, Object, Object> {
        Audio549633 activity;

        /**
         * Background task to sync the cache state to the playlist state.
         *
         * @param params
         *    Optional parameters (none).
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or no cache service, so nothing is redrawn.
            boolean playlistModified = false;
            // Read once, so a list or service swapped on the UI thread does not mix into this run.
            Playlist taskPlaylist = activity.playlist;
            AudioService taskService = activity.audioService;

            if ((taskPlaylist != null) && (activity.audioCacheService != null)) {
                boolean autoCache = NetworkState.isCacheAllowed();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();
                if (taskService != null) {
                    // The service's current item counts only when the service is playing this same
                    // playlist. Otherwise the empty item is used, and no row matches it.
                    boolean playlistIsPlaying = taskPlaylist.matches(taskService.getPlaylist());
                    AudioItem playingTrack = playlistIsPlaying ? taskService.getCurrentItem() : AudioItem.empty();

                    // Check each playlist item
                    int trackCount = taskPlaylist.size();
                    // Cancellation is checked on every item, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        // Get the next item
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(playingTrack);

                            // See if there is a cache item
                            if (activity.audioCacheService.containsItem(uri)) {
                                // Make sure the cache status matches the service state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item stays auto-cached only while auto caching is on and its
                                // file still exists on disk. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        playlistModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }

                                // Now handle unusual cache states
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only while Wi-Fi is up, and never
                                // for live streams or items that can't be downloaded.
                                if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Both tests are needed: a matching item in another playlist
                                    // is not the playing one.
                                    if (!playlistIsPlaying || !itemIsPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistModified = true;
                                    }
                                }
                            }

                            // If this is the playing item, ensure the service state matches the play state
                            if (playlistIsPlaying && itemIsPlaying) {
                                if (taskService.isPlaying()) {
                                    if (taskService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistModified = true;
                                }
                                else if (taskService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service, only check the cache state of each playlist item
                    int trackCount = taskPlaylist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        // Get the next item
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // See if there is a cache item
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        playlistModified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can read it back. It is never null.
            return new Boolean(playlistModified);
        }

        /**
         * Executed when the task is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The result of the operation computed by doInBackground().
         *
         * @param resultObj
         *    The result of the background task. This result is passed from doInBackground() to this method.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            Boolean playlistModified = (Boolean)resultObj;

            // Refresh the contents of the playlist
            if (!isCancelled() &&  playlistModified) {
                // The task can finish after the views are gone.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The PlaylistManager broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents.
         *
         * @param context
         *     The context in which the receiver is running.
         * @param intent
         *     The received intent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = true;

                // Auto-play means pushing the loaded list to the service. It stays on only when
                // the service exists and either holds no playlist or holds this same one, so
                // another playlist that is playing is not replaced.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    autoPlay = false;
                }
                // The modes saved in preferences override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio549633_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This is called before the view refresh so the service's current track and
                    // play state carry over into the loaded list.
                    updateCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    // Make sure the player gets the current playlist
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        // The next play starts from the beginning rather than from a saved
                        // position.
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    // Blinking marks paused playback of this playlist after a reload.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt by expanding it from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except the list is not saved here because the
                // expand request already asks the manager to save after expanding.
                boolean autoPlay = true;

                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio549633_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager has no current playlist.
                stopRefreshAnimation();
            }
            else if (!"com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        // Save and load errors are not shown to the user. Only a failed expand
                        // needs the refresh animation stopped.
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop the Refresh button animation
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The AudioService broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents.
         *
         * @param context
         *     The context in which the receiver is running.
         * @param intent
         *     The received intent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only handle messages if the current playlist is playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
                String pbs = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                int playerType = intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown STATE extra, so STATE_CHANGED broadcasts
                // must carry a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(pbs);

                switch (state) {
                    default:
                        break;
                    // Preparing resets the position to zero before the new track reports any
                    // progress.
                    case Preparing: {
                        // Get the current track's name (if any) and display it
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
                    }
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so that text survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Refresh the contents of the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // refreshControls sets from getDuration().
                    int pos = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the player is stopped, unless the title already
                // shows the no-track text. Empty or missing text shows the no-track text.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)
                && "com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The SetRingtone broadcast receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents.
         *
         * @param context
         *     The context in which the receiver is running.
         * @param intent
         *     The received intent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The AudioCacheService broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents.
         *
         * @param context
         *     The context in which the receiver is running.
         * @param intent
         *     The received intent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AudioCacheServiceConnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the connection is made.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; any other binder type throws
            // ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            // Switch to the shared cache file and merge-n-delete the one used by this activity
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549633_cache.dat");

            // Sync the cache state to the playlist state
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio549633.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the connection disconnects.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag and the session are cleared. audioCacheService keeps its reference
            // after a disconnect.
            cacheSession = null;
        }
    };

    /**
     * AudioServiceConnection.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Called when the connection is made.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before the playlist
            // hand-off below.
            refreshControls();

            // Indicate whether playing or paused
            if ((audioService != null) && isCurrentPlaylistPlaying()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist, it is adopted only if it is
                // this playlist. Any other playlist keeps playing untouched.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // Use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over refreshPending. Both are
                // cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    // Auto-play the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateIndicators();
        }

        /**
         * Called when the connection disconnects.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference here; it is cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * BlinkTimer that toggles the current time view.
     */
    private BlinkTimer blinkTask =
        new BlinkTimer(new Runnable() {
            /**
             * Called on each blink interval.
             */
            @Override
            public final void run() {
                // The flag flips only while the view exists, so the blink resumes in phase once
                // the view is found again.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Value passed to AppColors to build the default share text.
     */
    int themeColor = -1;

    /**
     * The current toolbar themeColor.
     */
    private int toolbarColor;

    /**
     * The request code used when asking for the WRITE_SETTINGS permission.
     */
    private int permissionRequestCode = -1;

    /**
     * The index of the set as ringtone track that requires the WRITE_SETTINGS permission
     */
    private int pendingTrackIndex = -1;

    /**
     * The parent checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The audio playback service.
     */
    private AudioService audioService;

    /**
     * If true, the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * True while a bind to the cache service is in progress.
     */
    private boolean cacheBinding;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A set ringtone receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The audio cache service receiver.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * An optional cache sync task to sync the cache to the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask cacheSession;

    /**
     * The track info view.
     */
    private View trackInfoView;
    /**
     * The track info dialog's contents and scroll offset are kept in fields so onSaveInstanceState
     * can carry them across recreation.
     */
    int  trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * The task to get track info.
     */
    TrackInfoTask infoTask;

    /**
     * The stream whose status page most recently came back bad.
     */
    volatile String lastBadStreamUri;

    /**
     * Indicates whether the playlist is refreshable.
     */
    private boolean playlistExpandable;

    /**
     * If false (the default) then the service is not bound or is disconnected.
     */
    private boolean serviceBound;

    /**
     * If true, the first track is played once the playlist and service are ready.
     */
    private boolean refreshPending;

    /**
     * If true, the activity's configuration has been retained.
     */
    private boolean configRetained;

    /**
     * The RecyclerView that contains the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager for the playlist recyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The Refresh action menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * A value indicating whether the menu item should indicate a running condition.
     */
    private boolean startProgressWhenReady;

    /**
     * A value indicating whether the refresh icon should be displayed.
     */
    private boolean needRefresh;

    /**
     * True if showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * The text that appears above the recyclerView (usually the currently-playing track info).
     */
    private String statusText;

    /**
     * The currently-playing track title.
     */
    private TextView titleView;

    /**
     * The current time in the current track.
     */
    private TextView currentTimeView;

    /**
     * The total time of the current track.
     */
    private TextView totalTimeView;

    /**
     * The progress slider for the current track.
     */
    private SeekBar seekBar;

    /**
     * The Play button.
     */
    private ImageButton playButton;

    /**
     * The Pause button.
     */
    private ImageButton pauseButton;

    /**
     * The default icon color for play and pause buttons.
     */
    private int iconColor = 0xdfffffff;

    /**
     * The default indicator color for the shuffle and repeat indicators.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * The type of stream to play.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The track to play automatically when the activity starts.
     */
    private int autoPlayTrack = -1;

    /**
     * A reusable toast object.
     */
    private Toast toast = null;

    /**
     * If true, a set as ringtone item will be displayed.
     */
    private boolean ringtoneEnabled = true;

    /**
     * If true, a set as notification sound item will be displayed.
     */
    private boolean notificationEnabled = true;

    /**
     * If true, a set as alarm sound item will be displayed.
     */
    private boolean alarmEnabled = true;

    /**
     * If true, a share item will be displayed.
     */
    private boolean shareEnabled = true;

    /**
     * If true, a share menu item will be displayed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * If true, the blink task shows the time, otherwise hides it (to do a blinking effect).
     */
    private boolean blinkVisible = false;

    /**
     * The handler for this activity.
     */
    private final Handler handler = new Handler();

    /**
     * True while a bind to the audio service is in progress.
     */
    private boolean serviceBinding;

    /**
     * The display rotation when the activity was created, or -1 if not known.
     */
    private int displayRotation = -1;

    /**
     * Converts an event name string into an analytics event name string by making lower case and appending _event.
     *
     * @return
     *     The resulting event name.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Expands the playlist in the playlist manager service.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio549633_PlaylistManager.class);
        // The placeholder list carries only names and modes. The track resource ids travel in the
        // intent so the manager service fills them in.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio549633/playlist_992030_841869_549633";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService so the placeholder is in place when the EXPAND request is
        // handled.
        Audio549633_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549633_track_files);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549633_track_titles);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549633_track_descriptions);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549633_track_types);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549633_playlist.json");
        // Saving after expanding leaves a file that the next LOAD can use.
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started even when the menu does not exist yet; the start is then deferred to
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Starts the action bar refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // With no menu item yet, the start is remembered in startProgressWhenReady and replayed
        // once the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the action bar refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not restart the animation.
        startProgressWhenReady = false;
    }

    /**
     * Saves the current playlist positions so they can be restored when the activity starts again.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, returned when no row is fully visible, for example in an empty
            // list. It is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // These are the activity's own preferences, separate from the shared file returned by
            // getAudioPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the value is stored before the activity can
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.SAVE", null,
            this, Audio549633_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549633_playlist.json");
        // Published before the SAVE request is handled so the manager saves this list.
        Audio549633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the current playlist to the list view and starts any pending playback.
     */
    private void refreshPlaylistView() {
        // Return now if the playlist view is not ready
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio549633));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous playlist view state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, or to 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the selected track if necessary
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean inSameList = playlist.matches(audioService.getPlaylist());
                // Auto-play never interrupts active playback. It starts only when the player is
                // stopped, or when it is paused on a different playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !inSameList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the launch request applies once.
                autoPlayTrack = -1;
            }
            else {
                // refreshPending is already false on this path, so returning early leaves it
                // unchanged.
                if (!refreshPending) {
                    return;
                }
                boolean inSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !inSameList)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Returns a string describing the specified track for sharing.
     *
     * @param item
     *     The AudioItem whose text will be used to build the currently playing text.
     *
     * @return
     *     A string containing the now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // For example, title "Song" with artist "A" and year "2000" gives "Song (A, 2000)", and
        // album "B" alone gives "Song (B)". A web uri is appended after a space.
        String text = "";

        // If we have a track, append track info
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                // Without a title the uri stands alone, and a web uri is not added a second time.
                String tmp = item.uri;
                if ((tmp != null) && (tmp.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Wrap the track title in a string describing the action
        String currentlyPlaying = getString(R.string.listening_to, text);

        return currentlyPlaying;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission in the system settings.
     *
     * @param requestCode
     *   The ringtone request code to retry once the permission is granted.
     * @param pendingTrackIndex
     *   The index of the track to set.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingTrackIndex) {
        // Both values are kept so that onActivityResult can retry the request after the settings
        // screen.
        permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Declining clears the pending request so a later return from settings
                        // does nothing.
                        permissionRequestCode = -1;
                        Audio549633.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        Audio549633.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                Audio549633.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Returns true if running on a device that has a phone.
     *
     * @return
     *     True if a phone service is detected, otherwise false.
     */
    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, so the ringtone option is not
        // hidden then.
        boolean hasService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    /**
     * Set the specified track as a ringtone or sound.
     *
     * @param position
     *     The index of the track.
     * @param type
     *     The type of sound or ringtone to set.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
        // Make sure there is an external storage available
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than 1, 2 or
            // 4.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position is treated like a missing item.
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1 is the ringtone. It is refused on devices without a phone, while notification and
        // alarm sounds are still allowed.
        if (!hasPhoneService() && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

            // Initiate the set as ringtone operation
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
    }

    /**
     * Sets the currently-playing track title.
     *
     * @param text
     *   The title to display.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even without a view, because it is saved in onSaveInstanceState
        // and compared against the no-track text elsewhere.
        statusText = text;

        // Make sure we have the title view
        if (titleView == null) {
            // Looked up lazily because onStop and playTrack clear the cached view.
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the current playback time text.
     *
     * @param text
     *   The title to display.
     */
    private void setCurrentTimeText(String text) {
        // Make sure we have the time views
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the total playback time text.
     *
     * @param text
     *     The title to display.
     */
    private void setTotalTimeText(String text) {
        // Make sure we have the time views
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update the display state of the Play and Pause button based on the current play state.
     *
     * @param isPlaying
     *    If true, the player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Another playlist playing in the service still shows Play on this screen.
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param shuffleMode
     *     The shuffle mode to indicate.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // Shuffle on keeps the current drawable in the icon color. Every other mode
                    // resets the drawable and uses the indicator color.
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param repeatMode
     *     The repeat mode to indicate.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // Off uses the indicator color; ONE_TRACK and ALL_TRACKS use the icon color.
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates both the shuffle and repeat indicators from the saved modes.
     */
    private void updateIndicators() {
        // Reads the modes saved in preferences, not the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays the specified track in the current playlist.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play a new track
        playTrack(position);

        // Analytics event selection
        String item_id = getEventName();
        String item_name = getActivityTitleForAnalytics();
    }

    /**
     * Called to create a context menu.
     *
     * @param menu
     *    The ContextMenu object being constructed. Set the menu header title and add options to this object.
     * @param position
     *    The index of the item whose view has been long-pressed.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id holds the track position and the group id selects the action;
                // onContextItemSelected decodes both.
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with a phone, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The download items, handled in onContextItemSelected, are offered for tracks that can
            // be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the track's file is downloaded.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
                if ((audioCacheService != null) && audioCacheService.canCancelDownload(item.uri)) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if ((audioCacheService != null) && audioCacheService.isFileCached(item.uri)) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Handles context menu item selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position is carried in the item id, and -1 marks an item that is not tied to a
        // track.
        int position = item.getItemId();

        // Items without a track position are handled by the superclass
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.FIRST: {
                if (ringtoneEnabled) {
                    // The WRITE_SETTINGS grant is needed first. Only then is the storage
                    // permission checked, and the chosen code is retried after each step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case Menu.FIRST + 1: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case Menu.FIRST + 2: {
                // Request code 3 is mapped to sound type 4, the alarm, when the request is finally
                // carried out.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String msg;

                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            msg = buildNowPlayingText(aitem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case Menu.FIRST + 5: {
                // Show the track info
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        boolean isLiveStream = aitem.type.isLiveStream();
                        pendingItem = aitem;
                        // Dialog 3's onPrepareDialog starts the fetch from pendingItem, so
                        // pendingItem must be set before showDialog.
                        showDialog(3);
                    }
                }
                return true;
            }
            case Menu.FIRST + 10: {
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    // Live streams and items that can't be downloaded are skipped without a
                    // message.
                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate, because
                        // PendingIntents that differ only in extras would match one another.
                        int intentId = IdGenerator.next();
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio549633_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                        }
                        // The service receives a way to reload this playlist's saved file when the
                        // download finishes.
                        Intent plm = Audio549633_PlaylistManager.createLoadIntent(this, "Audio549633_playlist.json");
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), plm, 0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, intentId, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly. Otherwise the service is
                        // started with an intent carrying the same request.
                        if (audioCacheService != null) {
                            audioCacheService.download(playItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            // Start the caching service and pass the intent
                            Intent cacheIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                            cacheIntent.
                                putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }

                        // Analytics event selection
                        String analyticsId = getEventName();
                        String analyticsName = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case Menu.FIRST + 11: {
                // Download item
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                        else {
                            // Start the caching service and pass the intent
                            Intent cacheIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case Menu.FIRST + 12: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        audioCacheService.cancelDownload(aitem.uri);
                    }
                }
                return true;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                // Play the track
                playTrack(position);

                // Analytics event selection
                String analyticsId = getEventName();
                String analyticsName = getActivityTitleForAnalytics();
                return true;
            }
            case Menu.FIRST + 15: {
                // Pause the current track
                if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case Menu.FIRST + 16: {
                // Stop the current track
                if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case Menu.FIRST + 17: {
                // Rewind the track to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    // For the current track the player seeks to 0 and the cached position resets
                    // too. For any other track only the cached position is reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    // The list is redrawn only when a position actually changed.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case Menu.FIRST + 18: {
                // Delete download
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(aitem.uri);
                        }
                        else {
                            // Start the caching service and pass the intent
                            Intent cacheIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", aitem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                // Use the default handler
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Handles the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Indicates that the user has left this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads or expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that can expand are reloaded on restart.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio549633_PlaylistManager.getStatus(this);
            // An expanded playlist is expanded again rather than loaded.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the largest age of a saved playlist accepted here.
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Performs any needed startup tasks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to broadcast messages from the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            // Attach to PlaybackState change messages
            filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Subscribe to broadcast messages from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            // Attach to SetRingtone messages
            filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Subscribe to broadcast messages from the AudioCacheService
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter;

            // Attach to the cache state changes of the items
            filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Subscribe to broadcast messages from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            // Attach to PlaylistLoaded messages
            filter = new IntentFilter("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the controls
        refreshControls();
    }

    /**
     * Performs any necessary cleanup and unsubscribes from broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            // If the playlist is not being saved or expanded, save the playlist
            if (!Audio549633_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any pending cache sync task
        if (cacheSyncTask != null) {
            // Cancelled so the sync does not redraw a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop subscribing to broadcast messages
        if (serviceBound || serviceBinding) {
            // Only the binding is dropped; audioService keeps its reference until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stop blinking; onServiceConnected starts it again after the rebind in onStart
        stopBlinking();

        // Clear cached views
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState(); // saves list position and playlist state

        configRetained = false;
    }

    /**
     * Called after onStop and before shutting down to perform final clean-up.
     */
    @Override
    protected void onDestroy() {
        // Cancel any extant info task
        if (infoTask != null) {
            // Cancelled so its listener does not open a dialog after the activity is gone.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Release the audio service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Restores the activity's state from a Bundle.
     *
     * @param savedState
     *     The Bundle to restore the state from.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves the activity's state to a Bundle.
     *
     * @param outState
     *    The Bundle to save the state to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the superclass first
        super.onSaveInstanceState(outState);

        // Save any pending item whose info is being fetched
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the stream whose status page most recently came back bad
        outState.putString("LastBad7Html", lastBadStreamUri);

        // Save the track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Save the scroll position
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    // The scroll offset is captured only while the track info dialog is open.
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks the configuration as retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configRetained = true;
        Object value = super.onRetainCustomNonConfigurationInstance();
        return value;
    }

    /**
     * Sets up the controls, restores the saved state and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get an instance of the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio549633_activity_title);

        // Inflate the ControlView if present
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated view keeps the id from its own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the Play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Initialize the Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize the Prev (Skip Backward) button
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Initialize the Next (Skip Forward) button
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Cache the recycler view and set the layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as unset.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        // Restoring covers both an open dialog and a fetch that was interrupted.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intercept any intent that was used to start this action
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // No second load is started while the manager is still loading or expanding. Only the
        // flags are restored, and the running request's broadcast delivers the list.
        if (!Audio549633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio549633_track_types, R.array.Audio549633_track_files);

            if (playlistExpandable) {
                // Load the saved playlist, forcing a reload if track info is being restored
                needRefresh = true;
                // 86400000 ms is 24 hours. 0 is used while track info is being restored.
                long msecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylistService(msecs);
            } else {
                // A playlist that can't expand is built directly from the resource arrays, with no
                // manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio549633/playlist_992030_841869_549633";
                expander = expander.withResources(this,
                        R.array.Audio549633_track_files, R.array.Audio549633_track_titles,
                        R.array.Audio549633_track_descriptions, R.array.Audio549633_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Create the playlist adapter and set it to the list view
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; on recreation the saved flags are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549633_track_types, R.array.Audio549633_track_files);
            }

            if (Audio549633_PlaylistManager.isExpanding(this)) {
                // Start the progress animation
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the initial display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     *
     * @param menu
     *    The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
            menu);

        if (shareMenuEnabled) {
            // Set the share item's icon and show as action always
            MenuItem itm;
            itm = menu.findItem(R.id.share);
            if (itm != null) {
                itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itm != null) {
                    itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itm.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // Only playlists that can expand get the refresh item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // With no item, start and stop fall back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * When an options item is selected.
     *
     * @param item
     *    The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions left with success false are passed to the superclass. False is returned only
        // when the superclass declines them as well.
        boolean success = true;

        // Handle all of the possible menu actions.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the list to the current track, if there is one.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // Save the currently-selected track and player state
                savePlaylistState();

                // Refresh the playlist
                expandPlaylist();

                // Analytics event refresh
                String item_id = getEventName();
                String item_name = getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    success = false;
                }
                break;
            }
            case R.id.share: {
                String currentlyPlaying = "";

                // Prefers the service's now-playing text and never shares the no-track text. A web
                // uri is appended after a space.
                if ((audioService != null) && audioService.isPrepared()) {
                    // If we have a currently-playing track, append track info
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        currentlyPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (currentlyPlaying.length() > 0) {
                            currentlyPlaying += " ";
                        }
                        currentlyPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentlyPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Use a default if nothing is playing
                if (currentlyPlaying.length() == 0) {
                    currentlyPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }

                // Invoke the send intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                // success stays false, so the superclass also receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                success = false;
            }
        }

        // Call the superclass for default handling
        if (!success) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prepares the option menu in response to onCreateOptionsMenu().
     *
     * @param menu
     *    The menu to modify.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the various indicators
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Exactly one entry in each submenu is checked, matching the saved mode.
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Gets the shared preferences that hold the audio player modes.
     */
    private SharedPreferences getAudioPrefs() {
        // This file is named, unlike getPreferences, so it does not depend on which activity reads
        // it.
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode res = null;

        // See if there is a saved repeat mode in SharedPreferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The default OFF means res is never null when prefs exist, and valueOf throws on a
            // stored name that is not a constant. The fallbacks below apply only when prefs is
            // null.
            res = Playlist.RepeatMode.valueOf(prefs.
                getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (res == null) {
            if (playlist != null) {
                res = playlist.repeatMode;
            }
            else if (audioService != null) {
                res = audioService.getRepeatMode();
            }
            else {
                res = Playlist.RepeatMode.OFF;
            }
        }

        return res;
    }

    /**
     * Gets the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode res = null;

        // See if there is a saved shuffle mode in SharedPreferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            res = Playlist.ShuffleMode.valueOf(prefs.
                getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (res == null) {
            if (playlist != null) {
                res = playlist.shuffleMode;
            }
            else if (audioService != null) {
                res = audioService.getShuffleMode();
            }
            else {
                res = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return res;
    }

    /**
     * Plays the specified track.
     *
     * @param position
     *     The index of the track.
     */
    private void playTrack(final int position) {
        // Make the specified track the current track
        if (playlist != null) {
            // The index is set first so that the service receives the playlist already pointing at
            // this track.
            playlist.setCurrentIndex(position);
        }

        // Get the selected item (make sure the selected item is valid)
        AudioItem item = null;
        // Without an adapter, or with no item at this position, nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        // Play the item if it's valid
        if (item != null) {
            if (audioService != null) {
                // Make sure the service's playlist matches our playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // Start playing the track
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so the title view is looked up again.
                titleView = null;
                // If the service was unbound, binding with the play intent reconnects it and
                // refreshes the controls through onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.LOAD", null,
                this, Audio549633_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549633_playlist.json");
        // For example, 86400000 accepts a saved file up to a day old.
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills in the track info fields from the track and its stream info.
     */
    private void setTrackInfoFields(AudioItem trk, TrackInfo2 info) {
        String shoutcastInfo;
        if ((info != null) && (info != TrackInfo2.empty())) {
            String nl = System.getProperty("line.separator");
            // The stream title follows two line separators, for example "Title", a blank line,
            // then "Stream".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? trk.title + nl + nl + info.getSongTitle() : trk.title;
            shoutcastInfo =
                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = trk.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream info has no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trk.description;
    }

    /**
     * Displays the track info dialog for the specified track.
     */
    void showTrackInfo(final AudioItem trk, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        // Update the UI on the handler's thread
        if (handler != null) {
            // Task callbacks reach this method, so the dialog work is posted to the handler
            // created with the activity.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is closed before the info dialog opens.
                    removeDialog(3); // safe if not showing
                    setTrackInfoFields(trk, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStreamUri(trk.uri);
                }
            });
        }
    }

    /**
     * Set play mode.
     *
     * @param mode
     *     The new play mode.
     * @param msg
     *     Message to display if present.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Make sure both playlists have the same shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when its order differs from ours. When both
                // are the same instance, our shuffle already reordered it.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the mode in SharedPreferences for new playlists
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved so that getShuffleMode and new playlists pick up the mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Set repeat mode.
     *
     * @param mode
     *     The new repeat mode.
     * @param msg
     *     Message to display if present or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Set the new repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the mode in SharedPreferences for new playlists
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved so that getRepeatMode and new playlists pick up the mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display any message
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Show a confirmation dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).
                setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the WRITE_SETTINGS permission is granted at install, so it always
        // counts as granted.
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
            Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * Request the WRITE_EXTERNAL_STORAGE permission required to set ringtones and notification sounds.
     */
    private void requestRingtonePermission(int requestCode, int pendingTrackIndex) {
        // Stored so that onRequestPermissionsResult knows which track and sound type to set.
        permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // The explanation is shown first when the system says the user should see why the
            // permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio549633.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                Audio549633.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                Audio549633.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        Audio549633.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio549633.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to sound types 1, 2 and 4, which are the RingtoneManager values
            // for ringtone, notification and alarm.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after an immediate run so a later result does not repeat it.
            permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Called when a permission request was denied or completed. If it was granted, performs the
     * pending operation.
     *
     * @param requestCode
     *     The application-defined code passed to requestPermissions().
     * @param permissions
     *     The requested permissions.
     * @param grantResults
     *     The results of the permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // grantResults is empty when the request was interrupted, which counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }
        }

        // Cleared on every outcome, including denial and unrelated codes.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning from the write settings screen, retries the pending ringtone request.
     *
     * @param requestCode
     *     The request code.
     * @param resultCode
     *     The result code.
     * @param data
     *     The Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default: {
                break;
            }
            case 50: {
                // The settings screen returns no useful result code, so the permission is checked
                // again instead.
                if (canWriteSettings()) {
                    // Retried only while a request is still pending.
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles clicks on the playback controls.
     *
     * @param v
     *    The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play the track
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Plays the playlist's current track, or track 0 when there is no playlist.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", track);
                    intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics event playlist
                    String item_id = getEventName();
                    String item_name = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // A true result implies audioService is set. Otherwise only the highlighted row
                // moves and nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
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
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                String msg;

                mode = getRepeatMode();
                // Cycles through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF : {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    }
                    case ONE_TRACK : {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    }
                    case ALL_TRACKS : {
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the display state of the playback controls.
     */
    private void refreshControls() {
        // Make sure we have the seek bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    // Enable seek controls for main player
                    seekBar.setEnabled(true);

                    // Initialize the seekbar
                    if (audioService.isPrepared()) {
                        // The seek bar counts in the service's duration units, so progress and
                        // time text share one scale.
                        seekBar.setMax(audioService.getDuration());

                        // Offer the track title
                        if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int pos;
                        String tm;
                        pos = audioService.getPosition();
                        // -1 means the position is not known, and it is shown as 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            tm = TimeFormatter.format(pos);
                        }
                        else {
                            seekBar.setProgress(0);
                            tm = "0:00";
                        }
                        setCurrentTimeText(tm);

                        pos = audioService.getDuration();
                        setTotalTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                        if (audioService.isPlaying()) {
                            // Starts the one-second update loop; seekBarUpdater reposts itself
                            // while playing.
                            seekBar.postDelayed(seekBarUpdater, 1000);
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    // Set the seekbar change handler
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; setProgress calls from the code arrive with
                            // fromUser false.
                            if (fromUser && (audioService != null)) {
                                // Move to the selected seek position
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    // Show the Play or Pause button based on the play state
                    updatePlayPauseButtons(audioService.isPlaying());
                }
                else {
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
            else {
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

    /**
     * Starts blinking the time view.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops blinking the time view.
     */
    private void stopBlinking() {
        // Without the time view nothing is stopped. When the blink stops, the time is left
        // visible.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells whether the current playlist is the one loaded in the audio service.
     * Used to ignore audioService state changed messages and UI commands
     * when the current playlist is not playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Compares playlists only, so it is also true while this list is paused or stopped in the
        // service.
        boolean playing = (audioService != null) && (playlist != null) &&
            (playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Returns true if the cached file with the specified name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Empty and null names count as unavailable, as does an unbound cache service.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Replaces the audio service's playlist with the specified one, keeping the current track.
     */
    private void updateCurrentPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a playlist matching ours, the current track is not
                // searched for again; only the playback state and the playlist reference are
                // handed over below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is loaded in the service, so this returns without
                    // touching the service and that playlist keeps playing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. If it is -1 or stale, the current item is searched for in the
                    // new list, first as an item and then by uri.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When the track is not found, the index is -1 and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state so the rows keep showing
                // playing or paused after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar and time display of the current track while it plays.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Continue updating the seekbar while playing
                    if (audioService.isPlaying()) {
                        // Reposts every 1000 ms and stops once playback is no longer playing.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549633_activity_title);
    }

    /**
     * Returns the analytics activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * This activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch, so the controls keep their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Displays the proper dialog.
     *
     * @param dialogId
     *    The dialog identifier.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2: {
                // Show the track info dialog
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Every way of closing the dialog clears the flag, so recreation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    ).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the dialog cancels the info task
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the fetch and clears the item it
                        // was for.
                        if (Audio549633.this.infoTask != null) {
                            Audio549633.this.infoTask.cancel(true);
                            Audio549633.this.infoTask = null;
                            Audio549633.this.pendingItem = null;
                            Audio549633.this.removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prepares a dialog before it is shown.
     *
     * @param dialogId
     *    The dialog identifier.
     * @param dialog
     *    The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Update the track info dialog
                if (showingTrackInfo && (trackInfoView != null)) {
                    String text;
                    TextView tv;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    View headingv = trackInfoView.findViewById(R.id.artist_heading);
                    View linev = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingv != null) {
                            headingv.setVisibility(View.VISIBLE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingv != null) {
                            headingv.setVisibility(View.GONE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingv = trackInfoView.findViewById(R.id.album_heading);
                    linev = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingv != null) {
                            headingv.setVisibility(View.VISIBLE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingv != null) {
                            headingv.setVisibility(View.GONE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingv = trackInfoView.findViewById(R.id.year_heading);
                    linev = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingv != null) {
                            headingv.setVisibility(View.VISIBLE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingv != null) {
                            headingv.setVisibility(View.GONE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    linev = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingv != null) {
                            headingv.setVisibility(View.VISIBLE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingv != null) {
                            headingv.setVisibility(View.GONE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingv = trackInfoView.findViewById(R.id.description_heading);
                    linev = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingv != null) {
                            headingv.setVisibility(View.VISIBLE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll is applied after the text has been laid
                                // out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingv != null) {
                            headingv.setVisibility(View.GONE);
                        }
                        if (linev != null) {
                            linev.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Start the fetch
                final AudioItem trk = pendingItem;
                if (trk != null) {
                    if (trk.type.isLiveStream()) {
                        // Get the current stream info
                        String uri = trk.uri;
                        // The uri recorded in lastBadStreamUri is not fetched again; empty info is
                        // shown instead.
                        if (hasNewStreamUri(uri)) {
                            pendingItem = trk;
                            StreamInfoTask task = new StreamInfoTask(new Audio549633_StreamTrackListener(this, trk));
                            infoTask = task;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(trk, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Get the track info
                        pendingItem = trk;
                        TrackInfoCallback listener = new Audio549633_TrackInfoCallback(this, trk);
                        if (trk.isAsset()) {
                            // Get Assets file descriptor track info
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                String path = trk.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio549633_ShowTrackInfoRunnable(this, trk));
                                }
                            }
                        }
                        else {
                            // Get file info
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trk.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is dismissed on a later pass
                    // through the handler instead of while it is being prepared, with the error
                    // toast.
                    if (handler != null) {
                        handler.post(new Audio549633_ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Displays a Toast with the specified message.
     *
     * @param msg
     *     The message to display.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One toast is reused so quick toggles replace its text instead of queueing messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns true if the uri is not that of the most recent bad status page.
     */
    private boolean hasNewStreamUri(String uri) {
        // A null uri is never treated as new.
        return (uri != null) && !uri.equals(lastBadStreamUri);
    }

    /**
     * Applies theme colors to the UI.
     *
     * @param textColor
     *     The color to apply to ImageButtons and TextViews, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // Figure out what color to use for on-image icons
        if (textColor == -1) {
            // Without a toolbar theme attribute the icon color keeps its default.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = textColor;
            }
        }
        else {
            iconColor = textColor;
        }

        // The indicator color starts equal to the icon color and is derived from the toolbar
        // theme when the theme is known.
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Derive the indicator color from the toolbar theme
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getInactiveColor(toolbarContext, iconColor);
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Returns the name of the specified ringtone sound type.
     *
     * @param rtype
     *    The type of ringtone.
     */
    private String getRingtoneTypeName(int rtype) {
        String typeName = null;
        int resId;

        // Accepts only the RingtoneManager types 1, 2 and 4; any other value throws.
        switch (rtype) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + rtype);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        typeName = getString(resId);

        return typeName;
    }

    /**
     * Shows the content ad once ads may be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
