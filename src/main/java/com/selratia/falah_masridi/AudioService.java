package com.selratia.falah_masridi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset item from the app's assets, a
 * downloaded item from its cached file, any other item from its URI. The screens bind it (the
 * START intent), hand it their playlist and send it the play, pause, stop, next and previous
 * actions; it tells them what happens through local broadcasts, and shows a notification while
 * playing whose tap reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; STATE_CHANGED broadcasts carry its name. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_PLAY = "com.selratia.falah_masridi.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.selratia.falah_masridi.audio.action.PAUSE";
    static final String ACTION_STOP = "com.selratia.falah_masridi.audio.action.STOP";
    static final String ACTION_NEXT = "com.selratia.falah_masridi.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.selratia.falah_masridi.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.selratia.falah_masridi.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.selratia.falah_masridi.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.selratia.falah_masridi.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.selratia.falah_masridi.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.selratia.falah_masridi.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.selratia.falah_masridi.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int POSITION_INTERVAL = 1000;

    /** The running instance, which the managers' static hooks reach on the main thread. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Where the next track starts, in ms; the screens set it to 0 with every playlist they hand
     * over, and a seek with no track loaded sets it.
     */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";

    /** A PLAY that waits for its playlist to be loaded: the list's id and the track index. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if ((loadIntent != null) && (playlistId != null)
                && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The index refers to a list this service does not hold: its manager loads it
                // and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException x) {
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called by the playlist managers, on their worker thread, when a playlist was loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (loaded != null) && (service.pendingPlaylistId != null)
                    && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, when the base playlist was expanded
     * into a new one. Nothing to do here: the screen hands the expanded playlist over itself.
     */
    public static void onPlaylistExpanded(Playlist base) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When on, the current track of the playlist starts at once (at startIndex). */
    public void setAutoResume(boolean autoResume) {
        if (autoResume && (playlist != null) && (state == PlaybackState.Stopped)) {
            play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded in the player (playing or paused). */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current track plays from the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in ms, 0 when none is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /** The position in the track in ms, -1 when none is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
        else {
            startIndex = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's track at the index. The track already loaded goes on (or resumes when
     * paused); any other is loaded.
     */
    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if ((item == currentItem) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                if (!prepared) {
                    setState(PlaybackState.Preparing);
                    return;
                }
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(item);
    }

    /** Loads the item into a new player, which starts it once prepared. */
    private void load(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedFile = getCachedFile(item);
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(((folder == null) || folder.isEmpty())
                    ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            }
            else {
                streaming = true;
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException x) {
            fail();
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
    }

    /**
     * The path of the item's downloaded file, or null when it has none. Downloads are kept in the
     * shared cache map, the one the screens switch the cache service to.
     */
    private String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cache != null) && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Moves to the next (or previous) track in the playlist's order and plays it. */
    private void skip(boolean forward) {
        if ((playlist != null) && (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the next one plays by the repeat mode, in the playlist's order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            load(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Reports that the current track cannot be played and stops. */
    private void fail() {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE",
            getString(R.string.error_playing_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.selratia.falah_masridi.extra.STATE", newState.name());
        intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
            positionUpdater.run();
        }
        else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The playing notification; its tap reopens the playlist's screen on the playing track. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText(getString(R.string.app_name))
            .setOngoing(true);
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
