/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService that it commands with startService intents and hears back
 * from through local broadcasts. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved in the background by Audio549630_PlaylistManager,
 * whose broadcasts hand each new playlist back to be reconciled with the one the service holds. A
 * bound AudioCacheService supplies download state, and after each cache bind CacheRefreshTask
 * walks the playlist to bring every track's cache entry in line with the files on the device and
 * the player. Per-row context menu actions cover a track info dialog, setting a track as ringtone,
 * notification or alarm sound behind a write-settings step and a storage permission step, sharing,
 * and downloads. onStart binds both services and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters.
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
 * Acts as its own click listener for the transport buttons and indicators, and as the adapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long presses build
 * their menu in onCreateItemContextMenu.
 */
public class Audio549630 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549630_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout whose list, seek bar, control stub and text views
        // onCreate and the setters below look up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references cached by the lazy setters below. onStop nulls seekBar and trackTitleView,
     * so they are looked up again after a restart instead of pointing at views from before.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Maps a RingtoneManager type to its label: 1 ringtone, 2 notification, 4 alarm, matching the
     * platform's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Anything else throws, including
     * the menu's own alarm code 3, so callers must pass the RingtoneManager constant, which
     * setRingtoneWithPermission derives from its 1/2/3 codes.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        switch (ringtoneType) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true. From 23
     * on the user must have allowed it in the system screen that requestWriteSettingsPermission
     * opens, and the platform's canWrite reports that.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. The answer hides the ringtone menu entry and makes
     * setRingtoneFromItem refuse a real ringtone on devices without phone hardware.
     */
    private boolean isCellularPhone()
    {
        boolean ret = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Registered in onStart and unregistered in onStop for the two result broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Last step of the ringtone flow, reached only after the write-settings and storage
     * permissions are settled. The checks run in a fixed order and each failure shows a long toast
     * and stops: external storage not mounted, no playlist, an index outside the playlist or a
     * null item, then a live stream. ringtoneType here is a RingtoneManager constant, not the
     * 1/2/3 menu code.
     */
    private void setRingtoneFromItem(int id, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        audioItem = null;
        if (playlist.isValidIndex(id)) {
            audioItem = playlist.getItem(id);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A real ringtone is set only on a phone, while notification and alarm sounds are allowed
        // on any device. The item, the playlist folder and the type go as extras to
        // SetRingtoneService, which does the work and reports through the broadcasts
        // SetRingtoneReceiver listens for.
        if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Turns the service's local broadcasts into UI updates. Every broadcast is dropped unless the
     * service's playlist matches this activity's, so a service playing some other playlist leaves
     * this screen at the idle look that refreshPlaybackUi set.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing extra or on a name that is not a PlaybackState, so
                // the STATE extra must always carry a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing already shows the pause button, takes the new title from the service
                // and puts the seek bar and clock back to the start of the coming track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused keeps the last position on screen and starts the blinking clock;
                // Preparing, Playing and Stopped all stop it and leave the clock visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    // seekBar can be null after onStop, so it is looked up again before being
                    // reset. The title is blanked only when it does not already read the no-track
                    // text.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Runs after every state, so all rows are redrawn with the service's new state.
                // recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same scale as the seek bar's max, which refreshPlaybackUi
                // takes from getDuration. The update is dropped while seekBar is null, for example
                // between onStop and the next refresh.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already shows the no-track text, so a stopped player does not bring back a stale
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title and stays until the next title
                // change; a null message leaves the title as it is.
                String message = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The playlist shown in the list. After onServiceConnected adopts a matching service playlist
     * it is the very object the service holds, so changes such as its current index or shuffle
     * order apply to both.
     */
    private Playlist playlist;

    /**
     * True when the track list comes from Audio549630_PlaylistManager rather than straight from
     * the resource arrays; then playlists are loaded on start, saved on stop and refreshable from
     * the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and the service are both ready; whichever of
     * refreshAdapter and onServiceConnected acts clears it, so it is tried only once.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * The refresh action item, kept only when needRefreshAction holds; null until the options menu
     * is built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the menu existed, so onCreateOptionsMenu can expand
     * the item then. It is also carried across recreation in the saved state.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists in onCreate
     * and restored from the saved state.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * -1 means not read yet; onCreate fills it from the theme once, and the share fallback passes
     * it to AppColors.getAppName.
     */
    int defaultAccentColor = -1;
    private int toolbarColor;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bind request still in flight, so onStart does not bind a second time
     * before onServiceConnected sets serviceBound. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;

    /**
     * Flags deciding which context menu entries appear and whether their actions run. All start
     * true and no code in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once, when the playlist and the service are both available, by whichever of refreshAdapter
     * and onServiceConnected runs when the second one arrives.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance is taken out of the binder's serviceReference and serviceBound
            // is set right after, so code that tests serviceBound finds audioService already
            // assigned.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The controls are redrawn from the service first, before the playlists are reconciled
            // below.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service holding a matching playlist
                // keeps it and the activity adopts that object, pointing the adapter at it, so
                // both share one Playlist from here on. A service holding some other playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play runs here when the service connects after the playlist is
                // ready; refreshAdapter covers the opposite order. A track index from the intent
                // wins over the plain flag, and both are cleared so it happens once. This path
                // plays without looking at the service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes saved in preferences, read after the playlists are
            // settled above.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last reference until the
            // next connection or onDestroy, and serviceBinding stays set until onStop.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // switchFile and mergeAndDelete are called before the refresh task starts, so the task
            // reads the cache as it stands after both calls.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549630_cache.dat");

            // Brings the cache states of the playlist's tracks in line with the files and the player
            cacheTask = new CacheRefreshTask();
            // activity must be assigned before execute, since doInBackground reaches the playlist,
            // both services and the cache through it.
            cacheTask.activity = Audio549630.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheServiceBinding stays true, so onStart does not bind again until onStop has
            // unbound and cleared both flags.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    private PendingTask cacheBinding;

    private boolean titleVisible = false;

    /**
     * Each tick shows or hides the current-time view and flips titleVisible for the next tick,
     * which makes the clock blink while paused. Ticks do nothing while currentTimeView is still
     * null; stopBlinking stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run there, where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is up; the dialog's OK button and cancel clear it. Saved
     * across recreation, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them, onCreate restores them and onPrepareDialog puts them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the track info dialog, taken from the live view when state is saved and
     * restored by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched and the task fetching it. Both are cleared when
     * showTrackInfo runs, when the progress dialog is cancelled, or, for pendingTask, in
     * onDestroy. pendingItem is saved so a recreated activity knows a fetch was running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * URI of the last live stream that gave no usable info; isNewBadStreamUri uses it to skip
     * querying that stream again until another stream takes its place. volatile makes a write on
     * one thread visible to reads on another.
     */
    volatile String lastBadStreamUri;

    /**
     * Null or empty text shows nothing. One Toast is created on first use and reused after that,
     * so quick repeated taps on the indicators update a single toast rather than making a new one
     * each time.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the button with primaryColor and keeps its drawable; every other mode resets
     * the drawable and uses the dimmer secondaryColor, so the icon reads as switched off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. Switching to SHUFFLE
     * reorders the service playlist only when its order differs from the activity's, so a Playlist
     * shared by both, already shuffled above, is not shuffled a second time. The mode is saved as
     * PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, updates the indicator, then saves
     * it as REPEAT_MODE for getRepeatMode; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText always holds the last text set, even when the view is missing; other code
     * compares it with the no-track string to decide whether a title is already shown.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // Looked up lazily, because onStop and playTrack both null trackTitleView to force a fresh
        // lookup.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The pause button shows only when started is true and this playlist is the service's;
     * otherwise the play button shows. When both views exist, exactly one of them is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean started)
    {
        started = started && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (started) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (started) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. It returns early and leaves the
     * service untouched when the service's playlist neither isEqualTo activity.playlist nor matches
     * the new one. Otherwise the new playlist takes over the service's current track and
     * playback state before replacing the service's playlist. With no service or a null new
     * playlist, nothing happens.
     */
    private static void applyPlaylist(Audio549630 activity, Playlist applyingPlaylist)
    {
        if (activity.audioService != null && applyingPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object)activity.playlist)) {
                    if (!servicePlaylist.matches(applyingPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own current index is trusted only when the item there
                    // is the service's current item. Otherwise that item is searched for in the
                    // new playlist, first as an item, then by URI. Example: the service plays X
                    // but index 3 of its list now holds Y, so X is looked up in the new playlist
                    // instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem otherCurrentItem = activity.audioService.getCurrentItem();
                        index = -1;
                        if (otherCurrentItem != null) {
                            index = applyingPlaylist.indexOf(otherCurrentItem);
                            if (index == -1) {
                                index = applyingPlaylist.indexOfUri(otherCurrentItem.uri);
                            }
                        }
                    }
                    // A current item not found in the new playlist leaves its current index as it
                    // was.
                    if (applyingPlaylist.isValidIndex(index)) {
                        applyingPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service's playlist equals the
                // activity's one and the index step is skipped.
                applyingPlaylist.playerState = activity.audioService.getState();
            }
            // Also reached when the service had no playlist at all, so the service then takes the
            // new one directly.
            activity.audioService.setPlaylist(applyingPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in a preferences file named for this activity type, separate
     * from getPreferences, which savePlaylistState uses for list position, player state and
     * current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved REPEAT_MODE decides, defaulting to OFF when nothing is stored; valueOf throws on a
     * stored name that is not a RepeatMode. The playlist, then the service, are asked only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Marks the track current in the playlist, then, when the adapter has that row and the service
     * is known, hands the playlist to the service and sends a play intent with the index. With no
     * service yet only the current index changes. When not bound, the play intent is also used to
     * bind and onServiceConnected redraws; otherwise the UI is redrawn at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Forces setTrackTitle to look the title view up again.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * ringtoneType is the menu's 1/2/3 code (ringtone, notification, alarm), also used as the
     * permission request code so onRequestPermissionsResult knows which action to finish. The code
     * and row wait in the pending fields while a dialog or request is open, and are reset to -1
     * once the action runs or is refused.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int id)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = id;

        // Without the storage grant the method always returns here and the action resumes in
        // onRequestPermissionsResult. A rationale dialog comes first when the platform says one
        // should be shown; its OK asks for the grant and its Cancel drops the action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio549630.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }

        // Example: code 3, the alarm choice, becomes RingtoneManager.TYPE_ALARM, which is 4 and so
        // reaches case 4 of getRingtoneTypeLabel. Codes other than 1 to 3 do nothing.
        switch (ringtoneType) {
        case 1:
            setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * requestCode is the 1/2/3 code from setRingtoneWithPermission and the row comes from
     * pendingTrackIndex. A denied or empty result just drops the action, other request codes go to
     * the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 is the request code of the write-settings screen opened in
     * requestWriteSettingsPermission; the result code is not used, as the grant is read again
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 50:
            processWriteSettingsPermissionResult();
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used instead of setRingtoneWithPermission when canWriteSettings is false. OK opens the
     * system write-settings screen for this package; its result returns through onActivityResult
     * with code 50, while Cancel or dismissing drops the pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int id)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = id;

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, positiveClickListener, onCancelListener);
    }

    /**
     * Back from the settings screen: when the grant is now there and an action is pending, the
     * flow re-enters setRingtoneWithPermission, which still checks the storage grant. Otherwise
     * the pending action is dropped.
     */
    private void processWriteSettingsPermissionResult()
    {
        if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which, so Cancel clears the
     * pending state; dismissing the dialog without a button goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, positiveClickListener).
        setNegativeButton(android.R.string.cancel, positiveClickListener).
        setOnCancelListener(onCancelListener).
        create().
        show();
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, then appends the URI for
     * web links; an item with no title is described by its URI alone. Example: title Song, album
     * A, no artist, year Y gives "Song (A, Y)". A null item still yields the listening_to string
     * with an empty description.
     */
    private String describeItem(AudioItem audioItem)
    {
            String message = "";

            if (audioItem != null) {

                if (audioItem.title != null && audioItem.title.length() > 0) {
                    String album = audioItem.album;
                    String artist = audioItem.artist;
                    String year = audioItem.year;

                    boolean hasAlbum = false;
                    boolean hasArtist = false;
                    boolean hasYear = false;

                    if (album != null && album.length() > 0) {
                        hasAlbum = true;
                    }
                    if (artist != null && artist.length() > 0) {
                        hasArtist = true;
                    }
                    if (year != null && year.length() > 0) {
                        hasYear = true;
                    }

                    message = audioItem.title;
                    if (hasAlbum || hasArtist || hasYear) {
                        message += " ";
                        message += "(";
                        if (hasAlbum) {
                            message += album;
                            if (hasArtist) {
                                message += ", " + artist;
                            }
                            if (hasYear) {
                                message += ", " + year;
                            }
                        }
                        else if (hasArtist) {
                            message += artist;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            message += year;
                        }
                        message += ")";
                    }
                    if (audioItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else {
                    if (audioItem.uri != null && audioItem.uri.length() > 0) {
                        message = audioItem.uri;
                    }
                }
            }
        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed from the menu when
        // sharing is off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction holds. If a refresh began before the
        // menu was built, showRefreshItem now expands the item and progressRunning is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls the list to the current track, if there is one.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
        // Saves the list position first, then rebuilds the playlist by expansion, which shows the
        // progress action until PLAYLIST_EXPANDED or an expanding error arrives.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            return true;
        // The repeat choices need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.share:
            {
                // Prefers the service's now-playing text while the service is prepared, adding the
                // URI of a web-link item; otherwise describes the playlist's current item. An
                // empty result falls back to the listening_to string with the name from
                // AppColors.getAppName.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            }
        // After applying the mode, the shuffle choices fall through to
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // Stop is sent only when the service is known; the item counts as handled either way.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched;
        // onPrepareDialog fills or starts them every time they are shown.
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views later.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).
                create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling the wait stops the fetch, clears the pending fields and removes dialog 3,
            // so the next request builds it anew.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section below, artist, album, year, status text and description, shows with its
            // heading and separator line only when its text is non-empty; otherwise all three
            // views are hidden. A missing title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String trackInfoText = trackInfoTitle;
                    if (trackInfoText == null || trackInfoText.length() == 0) {
                        trackInfoText = getString(R.string.track_has_no_title);
                    }
                    view.setText(trackInfoText);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setText(trackInfoShoutcast);
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out, once the scroll view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Dialog 3 starts the fetch each time it is shown. Live streams ask StreamInfoTask for
            // the stream's status unless the URI is the last one that gave nothing; local tracks
            // use AssetInfoTask for packaged assets and FileInfoTask otherwise.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadStreamUri(audioItem.uri)) {
                        pendingItem = audioItem;
                        final StreamInfoTask.TrackListener infoReceiver = new StreamInfoTask.TrackListener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                // Remember a stream that gave no usable info so it is not queried again
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    lastBadStreamUri = audioItem.uri;
                                }
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String uri, int code)
                            {
                                // No status page: the stream counts as one that gave no info.
                                lastBadStreamUri = audioItem.uri;
                                showTrackInfo(audioItem, null);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoReceiver);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // The tags read from the file are shown with the item's title and description.
                    final TrackInfoCallback infoReceiver = new ShowTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = fileName;
                            // Assets sit under playlist.folder when it is non-empty. For
                            // example, folder "music" and file "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the pending fields are cleared, and the removal of the
                            // progress dialog plus the fallback info are posted so they run after
                            // this preparation has finished.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoReceiver);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pendingItem, the progress dialog is removed and a toast tells that no
                // info can be had.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadStreamUri, so a null URI is treated
     * like a known bad one and never queried.
     */
    private boolean isNewBadStreamUri(String uri)
    {
        boolean newBadStreamUri = false;
        if (uri != null && !uri.equals(lastBadStreamUri)) {
            newBadStreamUri = true;
        }
        return newBadStreamUri;
    }

    /**
     * Clears the pending fields, then posts the work so the dialog changes happen on the main
     * thread whatever thread the caller used. Without usable info the title is the item's title
     * alone; otherwise the song title follows after a blank line. Example: title Radio and song
     * title Tune give Radio, two line separators, then Tune.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String trackInfoShoutcastText = "";
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        // Any status other than 0 counts as online; the listener counts, peak,
                        // maximum and bitrate follow on their own lines.
                        trackInfoShoutcastText += getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcastText += lineSeparator;
                        trackInfoShoutcastText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcastText += lineSeparator;
                        trackInfoShoutcastText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcastText += lineSeparator;
                        trackInfoShoutcastText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcastText += lineSeparator;
                        trackInfoShoutcastText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = trackInfoShoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), since onPrepareDialog
                    // fills the dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadStreamUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, 0 when none is fully
     * visible, for refreshAdapter to scroll back to, plus the player state and current track. Runs
     * on every pause and before a refresh; nothing is stored while layoutManager is null.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position is played through playTrack.
        if (position >= 0) {
            playTrack(position);
        }
        else {
            return;
        }
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and the row position as its item id, and
     * onContextItemSelected reads them back that way. Groups: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 download and play, 12 download, 19 delete download. The
     * ringtone entry appears only on devices with phone hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row. A null item still gets the sound and share
        // entries, but no track info entry and a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download items, handled in onContextItemSelected, are offered for tracks that can
            // be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the track's file is downloaded.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.canCancelDownload(audioItem.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null && audioCacheService.isFileCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        int menuItemId = item.getItemId();

        // Item id -1 is not one of this menu's rows, so the superclass handles it.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        // From here id is the row position, and the group id picks the action.
        final int id = menuItemId;
        menuItemId = item.getGroupId();
        switch (menuItemId) {
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        // Each sound choice first needs the write-settings grant, then the storage grant; the
        // codes 1, 2 and 3 carry the choice through both steps. The entry is handled only while
        // its menu flag is on.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
                return true;
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
                return true;
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
                return true;
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                // Shares the row's description as plain text. A missing playlist or item shows an
                // error toast and ends in the final return true.
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String message = describeItem(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        String shareSubcategory = "text/plain";
                        shareIntent.setType(shareSubcategory);
                        String messageKey = android.content.Intent.EXTRA_TEXT;
                        shareIntent.putExtra(messageKey, message);
                    } else {
                        int messageResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int messageResId = R.string.error_no_playlist;
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case 11:
            // Download the track, then play it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per download keeps this PendingIntent from being
                    // matched to one made earlier, since PendingIntents that differ only in their
                    // extras count as the same.
                    int requestCode = IdGenerator.next();
                    Playlist activePlaylist = playlist;
                    String title = audioItem.title;
                    // The play intent carries the row, the playlist id, the manager's action
                    // prefix, the title when present, and a second PendingIntent that starts a
                    // load of the saved playlist file.
                    Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    if (activePlaylist != null) {
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", activePlaylist.id);
                    }
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549630_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio549630_PlaylistManager.buildLoadIntent(this, "Audio549630_playlist.json");
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service gets the download and its autoplay PendingIntent
                        // directly; otherwise the same request goes to AudioCacheService as a
                        // DOWNLOAD intent through startService.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                            intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    } else {
                        int messageResId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        case 12:
            // Download the track without playing it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Downloads without playback through the bound cache service; when not bound,
                    // a DOWNLOAD intent with AUTOPLAY false is sent instead.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; without one the entry falls through to the
            // final return.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        // Both play the row, like a tap on it.
        case 14:
        case 15:
            playTrack(id);
            eventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause here, and stop in the next case, act only when the row is the current track of
            // the playlist the service holds.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 18:
            // Rewind the track to its start
            if (audioService != null && playlist != null) {
                // The current track of the service's playlist is also seeked to 0 in the player;
                // any other row only has its saved progress reset in the cache. The list redraws
                // only when something changed and an adapter exists.
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            // Delete the downloaded file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // Deleted directly through the bound cache service, otherwise through a DELETE
                    // intent to AudioCacheService.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Groups whose conditions failed break out to here and still count as handled.
        return true;
    }

    /**
     * False while unbound or without a playlist. Decided by Playlist.matches, not by object
     * identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Starts false and turns true only when the service's playlist matches this one.
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                playingThisPlaylist = true;
            }
        }
        return playingThisPlaylist;
    }

    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and afterwards just given the new playlist, so the
        // same adapter stays on the RecyclerView.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549630));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaylistState and restores the scroll position, defaulting to
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits until both playlist and service exist. It plays only when the service is
        // stopped, or paused on a different playlist, so a track already playing is not cut off,
        // and the request is cleared either way.
        if (playlist != null && audioService != null) {
            boolean playlistIsSame = false;

            if (autoPlayTrack >= 0) {
                playlistIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playlistIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop nulls it; without it the
        // method does nothing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or a service playing another playlist, every control goes back to the
        // idle look and the method returns before a seek listener is set.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Max comes from getDuration, so positions from getPosition and from POSITION_CHANGED
        // share its scale; -1 means unknown and shows as 0:00.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when none is shown yet or it shows the
            // no-track text, so an error message or blank title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeText = "0:00";
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);
            timeText = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            setTotalTime(timeText);

            // Starts the once-per-second progress loop, which keeps rescheduling itself while the
            // service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }

        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { ; }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { ; }

            // Only user drags move the player, and only for this playlist; setProgress calls from
            // code arrive with touch false. The clock follows the thumb whenever the user drags.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean touch)
            {
                if (touch && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTime(timeText);
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the seek bar and clock, then posts itself again after 1000 ms while the service
     * plays. It stops once seekBar is null, as after onStop, or playback stops; a position of -1
     * resets both to 0.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run()
        {
            int currentPosition = 0;
            if (audioService != null && seekBar != null) {
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        Intent intent = null;

        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist; nothing happens before the service is known.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (viewId == R.id.prev) {
            // With this playlist in the service, prev and next are sent to it; otherwise they only
            // move the local playlist's current index and redraw the list, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            return;
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            return;
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
            return;
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each;
            // any other mode leaves it unchanged.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode = null;
            String newRepeatString = null;
            switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                newRepeatString = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                newRepeatString = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                newRepeatString = getString(R.string.repeat_is_off);
                break;
            default:
                return;
            }
            setRepeatMode(newRepeatMode, newRepeatString);
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549630_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, since
        // the buttons live in that layout.
        ViewStub controlsView = findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedMusicControlsView = controlsView.inflate();
            if (inflatedMusicControlsView == null) {
                controlsView.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; later code uses it without null checks.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) defaultAccentColor = AppColors.getThemeColor(this);

        boolean notificationIntent = false;
        // Restores the track info dialog state, the status text and the refresh flags. A saved
        // pending item means an info fetch was running, which sets notificationIntent and so
        // forces a fresh load of the playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                notificationIntent = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            notificationIntent = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; see autoPlayTrack for when it is played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With the manager idle, an expandable playlist is requested from its saved file with a
        // maximum age of 0 ms when restoring a dialog or fetch, else 86400000 ms, which is 24 × 60
        // × 60 × 1000, one day. A non-expandable playlist is built at once from the resource
        // arrays with the saved modes.
        if (!Audio549630_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549630_track_types, R.array.Audio549630_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long timeoutMilliseconds = (showingTrackInfo || notificationIntent) ?
                    0 :
                    86400000L;
                loadPlaylistIfStale(timeoutMilliseconds);
            }
            else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio549630/playlist_992030_841869_549630";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio549630_track_files, R.array.Audio549630_track_titles, R.array.Audio549630_track_descriptions, R.array.Audio549630_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still busy its results arrive through PlaylistManagerReceiver.
            // On a fresh start the refresh action is decided here, and a running expansion shows
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549630_track_types, R.array.Audio549630_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio549630_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so the colors come from the theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the refresh item as a progress view when the menu exists; otherwise sets
     * progressRunning so onCreateOptionsMenu expands it once built.
     */
    private void showRefreshItem()
    {
        boolean showProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            showProgress = true;
        }
        progressRunning = showProgress;
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts, so the manager saves this object under the JSON file name.
        Intent saveIntent = new Intent("com.selratia.falah_masridi.Audio549630.PlaylistManager.action.SAVE", null, this, Audio549630_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549630_playlist.json");
        Audio549630_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist built without the resource arrays but with path, modes
        // and owner, then passes the array ids so it can expand them and save the result as the
        // same JSON file. The result returns as PLAYLIST_EXPANDED.
        Intent expandPlaylistIntent = new Intent("com.selratia.falah_masridi.Audio549630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549630_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio549630/playlist_992030_841869_549630";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio549630_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549630_track_files);
        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549630_track_titles);
        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549630_track_descriptions);
        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549630_track_types);
        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549630_playlist.json");

        expandPlaylistIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        showRefreshItem();
    }

    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        // The age limit travels with the request; the answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes the receiver build the playlist by expansion.
        Intent loadIntent = new Intent("com.selratia.falah_masridi.Audio549630.PlaylistManager.action.LOAD", null, this, Audio549630_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549630_playlist.json");
        loadIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void stopBlinking()
    {
        // Stops the timer and forces the clock visible, since the last tick may have left it
        // hidden. Does nothing while currentTimeView is null.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService and AudioCacheService and registers four local receivers; onStop
     * undoes each step. The null checks prevent registering a receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action intent, and BIND_AUTO_CREATE creates it when
        // needed; serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Draws with what is known now; onServiceConnected redraws once the bind completes.
        refreshPlaybackUi();
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio549630_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled so it stops walking the playlist; the cache service's
        // onServiceConnected starts a new one after the next bind.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared when bound or while a bind is still in flight.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        // The blinking stops here; onServiceConnected starts it again after the rebind in onStart.
        stopBlinking();
        // Cleared so setTrackTitle and refreshPlaybackUi look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's last status decides: EXPANDED starts a new
        // expansion, SAVED asks for the file when it is older than a day; any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio549630_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause so refreshAdapter can restore it.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped before the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private CacheRefreshTask cacheTask;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved so onCreate can tell that an info fetch was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog; when the dialog is not showing none is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
    {
        // A swatch of -1 leaves the controls background unchanged; the text colors are applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    private void applyToolbarColors(int toolbarTextColor)
    {
        // primaryColor comes from the given text color, or, when -1 is passed and the toolbar
        // theme attribute is set, from that theme's foreground color.
        if (toolbarTextColor == -1) {
            int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (popupTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, popupTheme));
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        // secondaryColor is the theme's inactive shade of primaryColor, used for the shuffle and
        // repeat indicators until updateShuffleIndicator and updateRepeatIndicator tint an active
        // mode with primaryColor.
        secondaryColor = primaryColor;
        int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (popupTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, popupTheme), primaryColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Loaded and expanded playlists arrive through the manager's static getLoadedPlaylist,
            // take the saved modes, are reconciled with the service by applyPlaylist and are then
            // shown.
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. The service follows only when it holds no
                // playlist or one that matches the old one.
                boolean serviceFollowsPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceFollowsPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio549630_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio549630.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Even when applyPlaylist returned early, a service that held no playlist or
                    // the old one is switched to the new object here.
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the blinking clock when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollowsPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceFollowsPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio549630_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio549630.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress action is hidden whether or not a playlist came back.
                hideRefreshItem();
            } else if ("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.falah_masridi.Audio549630.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only an expanding error changes the UI,
                // by hiding progress. valueOf throws on a name that is not a PlaylistStatus.
                String s = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");

                if (s == null ) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(s);

                switch (status) {
                case ERROR_LOADING:
                case ERROR_SAVING:
                    break;
                case ERROR_EXPANDING:
                    hideRefreshItem();
                    break;
                default:
                    break;
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the cache service is bound and the file named by the cache entry exists at the
     * path it reports; a null or empty name gives false.
     */
    private boolean isCachedFileOnDevice(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on the device and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields from its background thread.
         */
        Audio549630 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once at the start, so a service that binds later is not seen by this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // storageAvailable decides whether a cached file may count as present;
                // networkAvailable decides whether queued downloads are resumed.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // currentItem only counts together with playingThisPlaylist in the tests
                    // below, so the empty item is a placeholder whose match result never decides
                    // anything.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose storage is not
                                // allowed, is unmarked. A DOWNLOADED entry not yet marked cached
                                // is marked when its file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileOnDevice(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are sent to download again when the network
                                // allows. An entry shown as PLAYING or STREAMING that is not the
                                // service's current track of this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // player; when the player is neither playing nor paused the entry is
                            // left as it was.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states stay as stored.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws the list only when an entry changed and the task was not cancelled, as
            // onStop does.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
