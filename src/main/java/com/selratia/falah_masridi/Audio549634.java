/*
 * Shows one audio playlist with a player bar, and keeps it in step with two bound services:
 * AudioService plays the tracks, and AudioCacheService downloads them and keeps per-track cache
 * records. The playlist is either built at once from string-array resources or, when those arrays
 * mark it expandable, loaded or expanded by the Audio549634_PlaylistManager service; that result
 * comes back as a local broadcast and reaches the player through syncServicePlaylist. Player state
 * reaches the screen through local broadcasts, plus a one-second poll while playing, and shuffle
 * and repeat choices persist in a named SharedPreferences file. Long-pressing a track offers
 * ringtone, notification and alarm assignment behind a write-settings and storage-permission flow,
 * as well as sharing, a track-info dialog filled by background tasks, and download actions.
 * Service bindings and broadcast receivers are set up in onStart and released in onStop.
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
 * Acts as the click listener for the player buttons, as the item-click target for PlaylistAdapter
 * rows and as the provider of each row's context menu. All three paths end in methods of this
 * class that share the playlist and audioService fields.
 */
public class Audio549634 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean retainEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady whenever that
     * callback passes a color other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet, and onCreate then reads it from AppColors; both share paths pass
     * it to AppColors.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It is
     * saved across recreation and decides whether onRestart reloads the playlist and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitleText, kept even when no title view exists yet so
     * onSaveInstanceState can store it. Several paths compare it with the no_track string to tell
     * a real title from the placeholder.
     */
    private String statusText;
    /**
     * When set and no explicit track was asked for, track 0 is played once the service connects or
     * the list is set up; each of those paths clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * The sound request waiting on a permission round trip: type 1 is ringtone, 2 notification and
     * 3 alarm, and the index is the playlist position. Both are -1 when nothing is pending, and
     * the type doubles as the runtime permission request code, so onRequestPermissionsResult can
     * map the answer back.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so each showToast call changes the text of the
     * same toast instead of building a new one.
     */
    private Toast toast = null;
    /**
     * Tints for the player bar. applyThemeColors sets both, and the shuffle and repeat indicators
     * switch between them to show whether their mode is on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister all four
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two match, or by the playlist manager's result after a load or an expansion.
     */
    private Playlist playlist;
    private NowPlayingHelper cacheServiceConnection;
    private boolean retainingInstance;
    /**
     * Binding state for the player service. bindInProgress is set before each bindService call,
     * and onStop unbinds when either flag is set, so a binding still waiting for its connection is
     * released too.
     */
    private boolean audioServiceBound = false;
    private boolean bindInProgress = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onStop unbinds, so a non-null value alone does not prove a live binding.
     */
    private AudioService audioService;
    /**
     * Feature switches for ringtone, notification sound, alarm sound and share. Each gates both
     * the context-menu entry and the handling of that entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * View references are looked up lazily. onStop clears seekBar and trackTitleView, so they are
     * fetched again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The same bind bookkeeping as for the player service, applied to the cache service
     * connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindInProgress;
    private AudioCacheService audioCacheService;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread; showTrackInfo posts its dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Runs the runnable below on each tick while started. It is started when this playlist is
     * paused and stopped by stopTitleBlink, so the elapsed-time text flashes during a pause.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily, so an early tick can find it null and then does
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                // Flipping after each use makes the view alternate between visible and invisible
                // on successive ticks.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * The visibility to apply on the next blink tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Found in onCreate and used without a null check by most handlers, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Polls the player once a second: it copies the position into the seek bar and the
     * elapsed-time text, then reposts itself only while the service still reports playing. It
     * stops by itself when the service is gone or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                SeekBar bar = Audio549634.this.seekBar;
                if (bar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; ProgressBar clamps the progress to its
                    // minimum, and the text is reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // A pause or a stop ends the loop here; the Playing state broadcast calls
                        // refreshPlayerControls, which starts it again.
                        bar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Handles the player binding: it records the service and refreshes the controls, then
     * reconciles the two playlists and runs any pending auto-play now that the service can take
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The service comes from its serviceReference, and
            // the checks below still allow that result to be null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;
            refreshPlayerControls();
            if (audioService != null) {
                // A paused service on this playlist makes the elapsed time blink, just as the
                // Paused state broadcast does while bound.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (Audio549634.this.blinker != null)
                            Audio549634.this.blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes the activity's list,
                // starting from index 0 with auto-resume off.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds a matching playlist, the activity and the
                    // adapter adopt that instance, so the list shows the current index and order
                    // the service is using.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio549634
                                .this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack extra wins over autoPlayPending, and both are cleared
                // after use so one request never plays twice. Example: started with AutoPlayTrack
                // 2, this calls playTrack(2) and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * Handles the cache binding: each connection moves the service to the shared cache file and
     * then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService =
                    (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // switchFile runs before mergeAndDelete on every connection, so both calls repeat
            // after each rebind in onStart.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549634_cache.dat");

            // Brings the cache states of the playlist's tracks in line with the files and the
            // player.
            cacheTask = new CacheSyncTask();
            // Must be set before execute, because onPreExecute reads the playlist and the service
            // from this activity.
            cacheTask.activity = Audio549634.this;
            cacheTask.execute();
        }

        // Clearing the flag marks the cache binding as gone for code that checks it; the
        // audioCacheService reference itself is kept.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceConnection = null;
        }
    };
    /**
     * A request to show the refresh animation as soon as the refresh menu item exists. It is saved
     * as StartProgressWhenActionReady, so it survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set only while the menu shows the refresh item and null otherwise, which makes the two
     * animation methods fall back to the refreshAnimating flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * The track whose details are being fetched for the info dialog. It is saved as a Parcelable
     * under GettingTrackInfo, and a non-null value restored in onCreate shows that a fetch was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * No stream stats are fetched for this uri. It is checked in hasNewStreamUri and saved across
     * recreation.
     */
    volatile String lastBadStreamUri;
    /**
     * Texts shown by the track-info dialog. Each is saved across recreation, and a null or empty
     * value makes onPrepareDialog hide that row together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog. It is read from the dialog's ScrollView when state is
     * saved and applied again after the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog counts as shown; OK or cancel clears it. onPrepareDialog fills
     * the rows only while it is set, and onSaveInstanceState records the scroll offset only while
     * it is set.
     */
    boolean showingTrackInfo;
    /**
     * The current cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event": the fixed word is lowercased and the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts playback of one row. The playlist is handed to the service, a play intent carrying
     * the row index is sent through startService, and the service is then bound if needed. Nothing
     * starts when the adapter has no item at that position or the service has not connected yet.
     */
    private void playTrack(final int position) {

        if (playlist != null) {
            // The local index moves first, before the item lookup, so the playlist's current index
            // follows the tap even when no item is found.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                (AudioItem)adapter.getItem(position) : null);
        if (item == null) return;

        // The service gets the playlist before the play intent, so TRACK_INDEX refers to this
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                    "com.selratia.falah_masridi.extra.TRACK_INDEX", position);
            // Starting the service, not only binding to it, keeps it running after the activity
            // unbinds in onStop.
            startService(intent);

            // Clearing the cached title view makes refreshPlayerControls show the service's
            // now-playing text, because it rewrites the title whenever trackTitleView is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindInProgress = true;
                // The play intent doubles as the bind intent, and bindInProgress keeps onStart
                // from binding a second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Item ids carry the playlist position and group ids carry the action: 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 6 track info, 11 download and play, 12 download,
     * 19 delete download. onContextItemSelected decodes the same pairs, so the two must change
     * together.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist pl = playlist;
        // An invalid position, or no playlist at all, leaves the menu empty, so no entry for such
        // a row reaches onContextItemSelected from here.
        if (pl != null && pl.isValidIndex((position))) {
            AudioItem item = playlist.getItem(position);
            // A row with no item gets a generic header and no track-info entry, but it can still
            // get the sound and share entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony reports a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // The download items are offered for tracks that can be downloaded; the cancel item
            // while its download is queued or under way, and the delete item once the track's file
            // is downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0,
                        R.string.audio_context_menu_download);
                // Both checks need the bound cache service; before it connects, only the two
                // download entries appear.
                if (audioCacheService != null && audioCacheService.canCancelDownload(item.uri)) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null && audioCacheService.isFileCached(item.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported for analytics is the activity-title string.
        return getString(R.string.Audio549634_activity_title);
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
        // Class names of the possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The result code is ignored
     * and the permission is checked again with canWriteSettings: if granted, the pending sound
     * request moves on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 &&
                            pendingRequestIndex != -1) {
                        requestStoragePermissionForSound(pendingRequestType,
                                pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches player-bar clicks by view id. Each action is skipped, or reported by a toast,
     * when what it needs is missing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play resumes at the playlist's current index, or 0 without a playlist, and always asks
        // for player type 0. Nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.selratia.falah_masridi.extra.TRACK_INDEX", (playlist != null ?
                                playlist.getCurrentIndex() : 0));
                intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as intents to the service class; with no service yet they do
            // nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local playlist steps back through Playlist.previous and the list
            // is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // The same split as for prev: the service advances when it plays this playlist;
            // otherwise the local playlist takes a manual step.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on and any other mode turns it off, each with a toast
            // naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap cycles repeat from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action; groups not listed here go to
     * the base class. Every listed branch ends by reporting the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();
        Playlist pl = playlist;
        // A NO_POSITION item id forces group -1, which falls to the default branch and the base
        // class.
        if (position == RecyclerView.NO_POSITION) group = -1;

        switch (group) {
            // The three sound paths need write-settings access first. Without it, the user is sent
            // to the settings screen and the request continues in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, position);
                    } else {
                        requestWriteSettingsForSound(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, position);
                    } else {
                        requestWriteSettingsForSound(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, position);
                    } else {
                        requestWriteSettingsForSound(3, position);
                    }
                }
                break;
            }
            // Shares the row's listening text. A successful send returns at once, while a missing
            // playlist or item only shows a toast.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = getListeningText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the branch breaks out and the
            // item is still reported handled.
            case 13: {
                if (pl != null && audioCacheService != null) {
                    AudioItem item2 = pl.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            // Download without playing. A bound cache service is called directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the service, so the request still works
            // before the binding completes.
            case 12: {
                if (pl != null) {
                    AudioItem item2 = pl.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Download, then play. A PendingIntent is built that, when sent, starts AudioService's
            // PLAY action for this row with the playlist id, the manager's action prefix, the
            // title and a nested PendingIntent that loads the saved playlist JSON. That
            // PendingIntent is passed to the cache service together with the download request.
            case 11: {
                if (pl != null) {
                    AudioItem item2 = pl.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // nested one distinct, because PendingIntents whose request codes and
                            // intents are equal (extras ignored) are treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist pl2 = pl;
                            String title = item2.title;

                            PendingIntent pending = null;
                            Intent intent = new Intent(
                                    "com.selratia.falah_masridi.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra(
                                    "com.selratia.falah_masridi.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra(
                                    "com.selratia.falah_masridi.extra.PLAYER_TYPE",
                                    0);
                            if (pl2 != null) {
                                intent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID",
                                        pl2.id);
                            }
                            intent.putExtra(
                                    "com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio549634_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the title is non-empty.
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.selratia.falah_masridi.extra.TITLE",
                                        title);
                            }
                            intent.putExtra(
                                    "com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            Audio549634_PlaylistManager.createLoadIntent(this,
                                                    "Audio549634_playlist.json"), 0));
                            pending = PendingIntent.getService(this, requestCode,
                                    intent, 0);

                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries it as AUTOPLAY_INTENT.
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pending);
                                } else {
                                    Intent intentx = new Intent(
                                            "com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intentx.putExtra("com.selratia.falah_masridi.extra.FROM_URI",
                                            item2.uri);
                                    intentx.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY",
                                            true);
                                    intentx.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(intentx);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            // Reported as handled even when the toast path ran.
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's downloaded file through the bound service or, before the binding,
            // through a DELETE intent.
            case 19: {
                if (pl != null) {
                    AudioItem item2 = pl.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.selratia.falah_masridi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback of the row, the same as tapping it.
            case 15:
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the row is the current track of the playlist the service
            // holds; otherwise the branch breaks out to the final handled result.
            case 16: {
                if (audioService != null) {
                    if (pl != null && pl.matches(audioService.getPlaylist())
                            && pl.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Stop uses the same current-track test as pause.
            case 17: {
                if (audioService != null) {
                    if (pl != null && pl.matches(audioService.getPlaylist())
                            && pl.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Restart from the beginning. The current track of the service's playlist is seeked to
            // 0 and its stored progress reset, while any other row only has its stored progress
            // reset, which needs the cache service. The list is redrawn when either happened.
            case 18: {
                boolean handled = false;
                if (audioService != null) {
                    if (pl != null) {
                        if (pl.matches(audioService.getPlaylist())
                                && pl.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = pl.getUri(position);
                                audioCacheService.updateProgress(uri, 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            String uri = pl.getUri(position);
                            audioCacheService.updateProgress(uri, 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Remembers the row and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the actual fetch.
            case 6: {
                if (pl != null) {
                    AudioItem item2 = pl.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            default: {
                // Unknown groups, including -1 from NO_POSITION, go to the base class.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the player bar, the list and the saved dialog state. It then chooses how the
     * playlist arrives: built at once, loaded or expanded by the playlist manager, or, when the
     * manager is already busy, waited for from its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549634_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        // Every player-bar button routes its clicks to onClick; a button missing from the layout
        // is skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // R.id.recycler must be found, because the calls below do not check for null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppColors.getThemeColor(this);
        boolean oldShowingTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState, so the keys here must
        // match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved in-progress fetch means the info dialog was being prepared, which later
            // forces a fresh playlist load.
            if (pendingTrackItem != null) oldShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the player bar at once.
            if (statusText != null) setTrackTitleText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A launcher can ask for a specific track; -1 means none.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The activity starts playlist work itself only while the playlist manager is idle.
        if (!Audio549634_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549634_track_types,
                    R.array.Audio549634_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist file is accepted up to 86400000 ms (24 hours) old, or only a
                // fresh one (max age 0) when the info dialog was showing or being fetched.
                loadPlaylist(showingTrackInfo || oldShowingTrackInfo ?
                        0L : 86400000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio549634/playlist_992030_841869_549634";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio549634_track_files,
                        R.array.Audio549634_track_titles,
                        R.array.Audio549634_track_descriptions,
                        R.array.Audio549634_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupRecyclerView();
            }
        } else {
            // The manager is already loading or expanding, so the playlist arrives later through
            // PlaylistManagerReceiver. A fresh start computes the expandable flag, a restored one
            // keeps the saved flags, and an ongoing expansion shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549634_track_types,
                        R.array.Audio549634_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio549634_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded when a display is available.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 shows the track info, and id 3 is the indeterminate
     * progress shown while it is fetched. Their contents are filled in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Audio549634.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // OK and cancel both mark the dialog closed, so onPrepareDialog
                                // and onSaveInstanceState stop treating it as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds a new one. With no task running, a cancel leaves the state as it was.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The refresh item stays only while refreshNeeded is set, and an animation requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            // refreshMenuItem is set or cleared here, and the animation methods decide by it
            // whether they can act at once.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // processed decides whether the base class also sees the item. The shuffle items apply the
        // mode and still pass the item on, while the repeat items pass it on only when there is no
        // playlist.
        boolean processed = true;

        switch (itemId) {
            case R.id.refresh: {
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Builds the share text. With a prepared player, it is the listening text for the
                // now-playing title plus the track uri for web links; otherwise it is taken from
                // the playlist's current item; as a last resort it names the app.
                String text = "";
                Playlist pl = playlist;
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        // A single space separates the title text from the uri.
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }
                } else if (pl != null && pl.getCurrentIndex() != -1) {
                    text = getListeningText(pl.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls the list to the current track, if there is one.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
                        && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                processed = false;
                break;
            }
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the player state on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: id 2 from the trackInfo fields, and id 3
     * by starting the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The rows are filled only while the dialog counts as shown and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title falls back to track_has_no_title when it is empty.
                        String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    View lineView, headingView;
                    TextView itemView;

                    // Each optional row shows its heading, divider and text together when its
                    // value is non-empty, and hides all three otherwise; album, year, stream stats
                    // and description repeat this pattern below.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    itemView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (itemView != null) {
                            itemView.setText(trackInfoArtist);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (itemView != null) itemView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    itemView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (itemView != null) {
                            itemView.setText(trackInfoAlbum);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (itemView != null) itemView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    itemView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (itemView != null) {
                            itemView.setText(trackInfoYear);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (itemView != null) itemView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    itemView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (itemView != null) {
                            itemView.setText(trackInfoShoutcast);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (itemView != null) itemView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    itemView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (itemView != null) {
                            itemView.setText(trackInfoDescription);
                            itemView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out the
                            // description; an earlier scrollTo would be clamped to the range of
                            // the old layout.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (itemView != null) itemView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Chooses a fetcher by the kind of track: live streams use StreamInfoTask, asset
                // tracks use AssetInfoTask over an opened file descriptor, and all others use
                // FileInfoTask on the uri. Each task is stored in infoTask so cancelling the
                // progress dialog can stop it.
                final AudioItem episode = pendingTrackItem;
                if (episode != null) {
                    if (episode.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadStreamUri is shown with empty listener
                        // stats, and no request is made.
                        if (!hasNewStreamUri(episode.uri)) {
                            showTrackInfo(episode, TrackInfo2.empty());
                        } else {
                            pendingTrackItem = episode;
                            Audio549634_StreamTrackListener stdCallback = new Audio549634_StreamTrackListener(this, episode);
                            StreamInfoTask listenersTask = new StreamInfoTask(stdCallback);
                            infoTask = listenersTask;
                            listenersTask.execute(new String[]{episode.uri});
                        }
                    } else {
                        pendingTrackItem = episode;
                        Audio549634_TrackInfoCallback stdCallback = new Audio549634_TrackInfoCallback(this, episode);
                        if (episode.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(stdCallback);
                            infoTask = assetTask;
                            try {
                                String uri = episode.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a
                                // null or empty folder leaves the uri as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog path continues through an
                                // Audio549634_ShowTrackInfoRunnable posted to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio549634_ShowTrackInfoRunnable(this, episode));
                                }
                            }
                        } else {
                            FileInfoTask remoteTask = new FileInfoTask(stdCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{episode.uri});
                        }
                    }
                } else {
                    // With no item to fetch, an Audio549634_ShowTrackInfoErrorRunnable runnable is posted instead.
                    if (handler != null) handler.post(new Audio549634_ShowTrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                mode = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) mode.setChecked(true);
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not matched below, checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                mode = subMenu.findItem(repeatModeId);
                if (mode != null) mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionForSound, which passes the sound
        // type as the code; a grant sets the pending row as that kind of sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the stopped state, an expandable playlist is refreshed through the manager: an
        // EXPANDED status triggers a new expansion, and a SAVED status triggers a load that
        // accepts a file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio549634_PlaylistManager.getStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back; the pending item is stored only when there is
        // one.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog counts as shown; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the four receivers unless that is already done, then
        // refreshes the player bar.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bind when onStart runs again before the first connection
        // arrives.
        if (!audioServiceBound && !bindInProgress) {

            bindInProgress = true;
            // The bind intent carries the START action and player type 0.
            Intent svcIntent = new Intent("com.selratia.falah_masridi.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE",
                    0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindInProgress) {
            cacheBindInProgress = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for the player's state, now-playing text, position, track and error
            // broadcasts on the local broadcast manager.
            IntentFilter filter = new IntentFilter(
                    "com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.selratia.falah_masridi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The controls are refreshed at once from the current service reference, since the
        // connection callback arrives later, after bindService returns.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        // Releases what onStart set up: the playlist is saved, the cache task cancelled, both
        // bindings released, the receivers unregistered and the view references dropped.
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio549634_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established or pending binding is released.
        if (audioServiceBound || bindInProgress) {
            unbindService(playerConnection);
            audioServiceBound = false;
            bindInProgress = false;
        }
        if (cacheServiceBound || cacheBindInProgress) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindInProgress = false;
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

        trackTitleView = null;
        // With seekBar null, the progress poller stops at its next run instead of reposting.
        seekBar = null;

        // The blink stops and the refresh animation flag is cleared, so neither carries into the
        // next start.
        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color was found, and the bar keeps its layout color; the player
        // views are re-tinted with the given text color either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) view.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout inflated for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line for one item. Example: title "Intro", artist "X", album "Y" and no
     * year give "Intro (X, Y)", and a web-link item then gets a space and its uri. An item without
     * a title falls back to its uri, and null gives an empty track part; the result is always
     * wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String currentTrack = "";
        if (item != null &&
                item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            // The album fills the second slot inside the parentheses.
            String composer = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasComposer = (composer != null && composer.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            currentTrack = item.title;
            if (hasArtist || hasComposer || hasYear) {
                currentTrack += " (";
                if (hasArtist) {
                    currentTrack += artist;
                    if (hasComposer) currentTrack += ", " + composer;
                    if (hasYear) currentTrack += ", " + year;
                } else if (hasComposer) {
                    currentTrack += composer;
                    if (hasYear) currentTrack += ", " + year;
                } else if (hasYear) {
                    currentTrack += year;
                }
                currentTrack += ")";
            }
            if (item.isWebLink()) {
                if (currentTrack.length() > 0) currentTrack += " ";
                currentTrack += item.uri;
            }
        } else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            currentTrack = item.uri;
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Sets activeColor and inactiveColor and tints the player bar. A themeColor of -1 derives the
     * active color from the toolbar theme's foreground; if no toolbar theme is set, activeColor
     * keeps its previous value. The inactive color comes from the toolbar theme when there is one
     * and otherwise equals the active color.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
                this.activeColor = themeColor;
            }
        } else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), this.activeColor);
        }

        // Play, pause, prev, next and the time and title texts get the active color. The shuffle
        // and repeat indicators start out inactive until their update methods recolor them.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.activeColor);
    }

    private void setTotalTimeText(String text) {
        // Looks up the total-time view on first use.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Redraws the player bar from the service. Without a seek bar nothing happens; when the
     * service is absent or plays another playlist, the bar shows an idle state. Otherwise it reads
     * the duration, position and title, starts the poll while playing and reinstalls the seek
     * listener.
     */
    private void refreshPlayerControls() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            this.seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                this.seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when no title view is cached, no status is set, or
                // the placeholder is showing, so an error message or other text already shown is
                // kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                String timeStr;

                int position = audioService.getPosition();
                // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int duration = audioService.getDuration();
                timeStr = (duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");
                setTotalTimeText(timeStr);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second poll, which stops by itself when playback stops.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek the player, so progress set by the poll does not feed back
                // into it; a drag while another playlist plays only updates the text.
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    AudioService service = audioService;
                    if (service != null && fromUser) {
                        if (isPlayingThisPlaylist()) {
                            service.seekTo(progress);
                        }
                        setCurrentTimeText(
                                TimeFormatter.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index in the
     * activity's own preferences. -1 from findFirstCompletelyVisibleItemPosition, meaning no row
     * is fully visible, is stored as 0, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPreferences3() {
        // A named preferences file holding the shuffle and repeat modes, apart from the
        // activity-private preferences that hold the scroll position.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.selratia.falah_masridi.AudioActivity", 0);
        return prefs;
    }

    /**
     * False whenever either side is null; otherwise matches decides.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the icon and uses the active
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * dimmed for OFF and ending with the active tint for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attribColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(attribColor);
                    color = activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf either returns a constant or
     * throws on an unknown stored name, so the playlist and service fallbacks below are reached
     * only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else mode = null;

        if (mode == null) {
            Playlist pl = playlist;
            if (pl != null) {
                mode = pl.shuffleMode;
            } else {
                AudioService service = audioService;
                if (service != null) {
                    mode = service.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the indicator and stores
     * the mode, then shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = mode;
            // Each switch to SHUFFLE reshuffles the local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist =
                (audioService != null ?
                        audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports a different order from it.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the indicator and stores
     * the mode, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences3();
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

    /**
     * Mirrors getShuffleMode with OFF as the default; the same valueOf rule means the fallbacks
     * run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else mode = null;

        if (mode == null) {
            Playlist pl = playlist;
            if (pl != null) {
                mode = pl.repeatMode;
            } else {
                AudioService service = audioService;
                if (service != null) {
                    mode = service.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A template
     * playlist carrying path, source, modes and owner is placed in the manager's static slot
     * before the EXPAND intent is sent, and the intent also sets SAVE_AFTER_EXPANDING to true. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio549634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio549634/playlist_992030_841869_549634";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio549634_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549634_track_files);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549634_track_titles);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549634_track_descriptions);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549634_track_types);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                "Audio549634_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row, then runs any pending
     * auto-play.
     */
    private void setupRecyclerView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio549634));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist((playlist));
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(
                        audioService.getPlaylist());
                // Auto-play never interrupts other playback: it runs only when the service is
                // stopped, or paused on a different playlist. Example: with AutoPlayTrack 2 and
                // the service playing, nothing plays, yet autoPlayTrack is still cleared to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else return;
            // Reached only after one of the auto-play branches ran, whether or not it played
            // anything.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. Callers
     * assign the new list to the playlist field first, so isEqualTo compares the service's list
     * with the new one. When the two differ but match, the current index is carried across; a
     * service list that does not match is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the service's
                    // current item; otherwise that item is searched for in the new list, first as
                    // an item and then by uri. Example: the service is on index 5, but its item
                    // sits at index 2 in the new list, so position becomes 2.
                    if (position == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position not found (-1) leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The new playlist takes the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
            } else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, a missing saved file triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // holds one matching the old local list, and then the service is moved to the new
                // list below.
                boolean samePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the JSON file.
                    Audio549634.this.savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    // A paused service on this playlist restarts the blink, as after a new
                    // binding.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // The same steps as a load, without the save, and the refresh animation then ends.
                boolean samePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.selratia.falah_masridi.Audio549634.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws on
                // unknown text; only ERROR_EXPANDING changes the screen.
                String extra = intent.getStringExtra(
                        "com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, and the
     * intent names Audio549634_playlist.json as the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.SAVE",
                null, this,
                Audio549634_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                "Audio549634_playlist.json");
        Audio549634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, with maxCacheAge in milliseconds as the
     * MAX_AGE_MILLISECS extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent(
                "com.selratia.falah_masridi.Audio549634.PlaylistManager.action.LOAD",
                null, this, Audio549634_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                "Audio549634_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAge);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, remember to start once the options menu is created.
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the animation, and the request flag
            // is cleared once it is applied.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise the result is false only
     * for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            int phoneType = telephonyMgr.getPhoneType();
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephony;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending sound request and asks the user for write-settings access. OK opens the
     * system screen for this package with request code 50; any other answer, or a cancel, drops
     * the request.
     */
    private void requestWriteSettingsForSound(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * The second step of a sound request. Without the storage permission it asks for it, first
     * explaining in a dialog when the platform suggests a rationale, and uses the sound type as
     * the request code. With the permission already granted it sets the sound at once and clears
     * the pending request.
     */
    private void requestStoragePermissionForSound(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio549634.this,
                                                new String[]{Manifest.
                                                        permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The negative button shares the OK listener, which tells the two apart by its which argument;
     * dismissing with back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Starts SetRingtoneService for one row after a series of checks: external storage must be
     * mounted, the row must exist, live streams are refused, and a ringtone also needs a phone
     * radio. Each failed check shows its own toast.
     */
    private void setAsSound(final int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist pl = playlist;
            if (pl != null) {
                AudioItem item = null;
                if (pl.isValidIndex(position)) item = pl.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER",
                                    pl.folder);
                            setRingtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names. Every caller passes
     * one of those three, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Fills the dialog fields for a track. Stream stats that are not the TrackInfo2.empty()
     * instance (compared by reference) give a title and a stats block; otherwise only the title is
     * set and the stats text is empty. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem episode, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (info.getSongTitle().length() > 0 ?
                    episode.title + separator + separator + info.getSongTitle() : episode.title);
            // A status other than 0 shows the online string and 0 the offline one, followed by the
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = episode.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = episode.description;
    }

    /**
     * The entry point for the fetch callbacks. The fetch state is cleared at once, and the dialog
     * swap is posted to the handler so it runs on the main thread, closing the progress dialog
     * before the info dialog opens at scroll offset 0.
     */
    void showTrackInfo(final AudioItem episode, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(episode, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStreamUri(episode.uri);
                }
            });
        }
    }

    /**
     * False for null and for the uri stored in lastBadStreamUri.
     */
    private boolean hasNewStreamUri(String uri) {
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * True when the cache service is bound and the file it maps the stored name to exists; a null
     * or empty name gives false. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getFilePath(localPath)).exists();
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Registered for the cache service's status, downloaded, deleted and error broadcasts; it
     * takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies player broadcasts to the bar, but only while the service plays this activity's
     * playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".
                    equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be a PlaybackState name, because valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the elapsed
                    // time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing redraws the whole bar, which also restarts the position poll.
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Stopped: {
                        // onStop may have cleared the seek bar, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }
                // The list is redrawn so the row states follow the new player state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".
                    equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and a
                // real title is showing, the text is blanked instead.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".
                    equals(action)) {

            } else if ("com.selratia.falah_masridi.broadcast.ERROR".
                    equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looks up the elapsed-time view on first use; the blinker and stopTitleBlink use the same
        // cached view.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Visibility is restored so the time cannot stay hidden when the blink stops mid-cycle;
     * nothing happens before the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the cache service's records for each playlist track in line with the files on storage
     * and with the player. The playlist and service are captured on the main thread, the scan runs
     * in the background, and the list is redrawn afterwards when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio549634 activity;
        Playlist playlist;
        AudioService audioService;

        @Override
        protected final void onPreExecute() {
            // These values are taken on the main thread before the background work starts.
            playlist = activity.playlist;
            audioService = activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist pl = playlist;
            AudioService service = audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (pl != null && activity.audioCacheService != null) {
                // Both permissions come from NetworkState and are read once per run.
                boolean storageReady = NetworkState.isCacheAllowed();

                boolean isDownloadable = NetworkState.isDownloadAllowed();

                if (service != null) {
                    boolean isCurrentPlaylist = pl.matches(service.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // current track.
                    AudioItem currentTrack = (isCurrentPlaylist ? service.getCurrentItem() :
                            AudioItem.empty());

                    int n = pl.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation from onStop is checked before each track.
                        if (isCancelled()) break;
                        AudioItem episode = pl.getItem(i);
                        if (episode == null) continue;

                        String uri = episode.uri;

                        boolean sameTrack = episode.matches(currentTrack);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            // A track marked cached loses the mark when caching is not allowed or
                            // its file is gone.
                            if (item.cached) {
                                if (!(storageReady && activity.isCachedFilePresent(item.fileName))) {
                                    activity.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading when NetworkState allows it.
                            // Live streams and items that are not downloadable stay queued.
                            if (isDownloadable && state == CacheItem.CacheState.QUEUED) {
                                if (episode.isDownloadable() && !episode.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(episode.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track takes its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves its record as
                        // it is.
                        if (isCurrentPlaylist && sameTrack) {
                            AudioCacheService defaultService = activity.audioCacheService;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    defaultService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    defaultService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                defaultService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the file checks run and playback states are
                    // left alone.
                    int n = pl.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem episode = pl.getItem(i);
                        if (episode == null) continue;

                        String uri = episode.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    // Example: a cached track whose file is still present needs no
                                    // change and is skipped.
                                    continue;
                                }
                                activity.audioCacheService.markCached(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService defaultService = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped after a cancel; a true result with a list present refreshes
            // every row.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
