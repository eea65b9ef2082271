/*
 * Shows one fixed audio playlist as a scrolling list with a player bar, and drives playback,
 * downloads, ringtone setting and a track-info dialog for it. The list is either built at once
 * from four resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio549537_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field. onStart binds AudioService and AudioCacheService and registers
 * four local receivers; onStop saves the list, cancels the cache sync and undoes every binding and
 * registration, so each start is paired with one stop. The playlist field is the shared state:
 * click handlers, receivers, the sync task and the service connection read it and compare it with
 * the service's list through matches before acting. Shuffle and repeat modes persist in a named
 * preferences file, and the scroll position lives in this activity's own preferences.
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

public class Audio549537 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static final String EVENT_TYPE = "Audio";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme color has not been looked up yet; onCreate fills it from AppColors, and
     * the share actions pass it to AppColors.getAppName when building the fallback text.
     */
    int themeColor = -1;
    /**
     * True while dialog 2 (track info) is on screen; its OK button and cancel listener clear it.
     * It is saved in instance state, and a restored true makes onCreate load the playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * The trackInfo strings are written by fillTrackInfo and read by onPrepareDialog. They are
     * saved and restored with the instance state, so the dialog can be rebuilt with the same text
     * after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the view,
     * showTrackInfoDialog resets it to 0 for a new track, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The task fetching info for pendingTrack. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared once showTrackInfoDialog takes the result.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream uri by isNewBadStreamUri, which decides whether a live stream gets a
     * listener-stats fetch; saved and restored across recreation.
     */
    volatile String lastBadStreamUri;
    /**
     * Track whose info is being fetched. The context menu sets it before showing dialog 3; it is
     * saved as a Parcelable, and when onCreate finds it restored the playlist is loaded with a
     * maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite the title; it is also
     * saved and restored.
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still in progress is also undone.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Whether the track arrays describe a list the manager service has to expand. It gates the
     * initial load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the list are ready; onServiceConnected
     * and refreshList consume it and reset it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Menu item whose action view shows refresh progress. It is null until onCreateOptionsMenu
     * runs, or when the refresh item was removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Deferred start of the refresh spinner: startRefreshProgress sets it when the menu item does
     * not exist yet, and onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshProgressing;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the list is expandable
     * and restored from instance state.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private NowPlayingHelper playerInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode holds the sound kind the user chose (1 ringtone, 2 notification, 3 alarm)
     * and pendingItemIndex the track, while permission dialogs or the system settings screen are
     * open. -1 means nothing is pending; each outcome of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which changes its text before each
     * show.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value until applyThemeColors derives them from the
     * toolbar theme or the swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bindService call in progress and serviceBound a live connection;
     * onStart and playTrackAt bind only while these flags show no binding, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which sound and share entries the item context menu offers and
     * whether the chosen action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the pause blink: true means the next tick shows the elapsed-time label, false means
     * it hides it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted to
     * it from the track-info tasks run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * at most once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; a bind started in onStart or playTrackAt ends up here once the
     * service is connected.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service instance; get() can yield null, which
            // is why the steps below test audioService before using it.
            Audio549537.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio549537.this.serviceBound = true;
            // The UI refresh runs before the playlist is reconciled, so it reflects whatever list
            // the service already holds.
            Audio549537.this.refreshPlayerUi();
            Audio549537.isProgressLoggingEnabled();
            // A service that is paused on this screen's list gets the blinking elapsed-time label
            // straight away after connecting.
            if (Audio549537.this.audioService != null && Audio549537.this.isPlayingCurrentPlaylist()
                    && Audio549537.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio549537.startTitleBlink(Audio549537.this);
            }
            // Reconciliation: when the service holds a non-empty list that matches this one, the
            // screen adopts the service's instance so both work on one object with one current
            // index; when the service holds no list or an empty one, this screen's list is
            // installed. A non-empty list that does not match is left alone, so the service keeps
            // playing the other list.
            if (Audio549537.this.playlist != null && Audio549537.this.audioService != null) {
                final Playlist servicePlaylist = Audio549537.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio549537.this.playlist.matches(servicePlaylist)) {
                        Audio549537.this.playlist = servicePlaylist;
                        Audio549537.this.audioService.startIndex = 0;
                        Audio549537.this.audioService.setAutoResume(Audio549537.isCacheStatusEnabled());
                        Audio549537.isCacheStatusEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio549537.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio549537.this.audioService.setPlaylist(Audio549537.this.playlist);
                    Audio549537.this.audioService.startIndex = 0;
                    Audio549537.this.audioService.setAutoResume(Audio549537.isCacheStatusEnabled());
                }
                Audio549537.isCacheStatusEnabled();
                // Auto-play runs after the list is installed. An explicit index from the intent
                // wins over a pending start at track 0, and both requests are cleared so a later
                // reconnect does not replay them.
                if (Audio549537.this.autoPlayTrack >= 0) {
                    Audio549537.this.playTrackAt(Audio549537.this.autoPlayTrack);
                    Audio549537.this.autoPlayTrack = -1;
                    Audio549537.this.autoPlayPending = false;
                } else if (Audio549537.this.autoPlayPending) {
                    Audio549537.this.playTrackAt(0);
                    Audio549537.this.autoPlayPending = false;
                }
            }
            // The indicators show the modes read by getShuffleMode and getRepeatMode, which come
            // from the preferences file first.
            Audio549537.updateModeIndicators(Audio549537.this);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy or the
            // next connection replaces it.
            Audio549537.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio549537.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio549537.this.cacheBound = true;
            // switchFile and mergeAndDelete both run before the sync task starts, so the task
            // works on the records left after these two calls.
            Audio549537.this.cacheService.switchFile("audio_cache.dat");
            Audio549537.this.cacheService.mergeAndDelete("Audio549537_cache.dat");
            Audio549537.isCacheStatusEnabled();
            // Then the cache records are synced with the playlist and the player.
            Audio549537.this.cacheTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads owner.playlist,
            // owner.audioService and owner.cacheService from the background thread.
            Audio549537.this.cacheTask.owner = Audio549537.this;
            Audio549537.this.cacheTask.execute(new Object[0]);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio549537.this.cacheBound = false;
            // playerInfo is cleared together with the bound flag, while the cacheService reference
            // itself is kept.
            Audio549537.this.playerInfo = null;
            Audio549537.isCacheStatusEnabled();
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTimeText has looked up the label. Visibility 0 is
            // VISIBLE and 4 is INVISIBLE, so the hidden label keeps its space and the rest of the
            // bar does not move.
            if (Audio549537.this.currentTimeView != null) {
                final TextView view;
                final int visibility;
                if (Audio549537.this.titleBlinkVisible) {
                    view = Audio549537.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio549537.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio549537.this.titleBlinkVisible = !Audio549537.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only when isPlaying is
     * true, so a pause or stop ends the chain after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio549537.this.audioService != null) {
                if (Audio549537.this.seekBar != null) {
                    final int position = Audio549537.this.audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00".
                    if (position != -1) {
                        Audio549537.this.seekBar.setProgress(position);
                        Audio549537.this.setCurrentTimeText(Audio549537.formatTime(position));
                    } else {
                        Audio549537.this.seekBar.setProgress(position);
                        Audio549537.this.setCurrentTimeText("0:00");
                    }
                    if (Audio549537.this.audioService.isPlaying()) {
                        Audio549537.this.seekBar.postDelayed(Audio549537.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio549537.isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds the analytics event name from the type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    static boolean shouldRefreshOnPlay() {
        return true;
    }

    static boolean isProgressLoggingEnabled() {
        return false;
    }

    static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Returns false, so the one place that uses its value, setAutoResume in onServiceConnected,
     * always passes false.
     */
    static boolean isCacheStatusEnabled() {
        return false;
    }

    /**
     * Same formatter refreshPlayerUi uses through TimeFormatter directly, so labels set by the
     * updater, by seeking and by broadcasts look the same.
     */
    static String formatTime(final int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved through cacheService.getFilePath and checked on disk. CacheSyncTask calls it
     * from its background thread.
     */
    static boolean isCachedFileExists(final Audio549537 audio, final String path) {
        return audio.cacheService != null && path != null && path.length() > 0
                && new File(audio.cacheService.getFilePath(path)).exists();
    }

    /**
     * stats is compared by reference with TrackInfo2.empty(), so only null or that value count
     * as "no stats". With stats named "Radio", the title becomes the track title, two line
     * separators, then "Radio". Artist, album and year are always blanked here, so those dialog
     * sections stay hidden.
     */
    static void fillTrackInfo(final Audio549537 audio, final AudioItem track, final TrackInfo2 stats) {
        final String shoutcast;
        if (stats != null && stats != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            // With an empty song title the dialog title is the track title alone; otherwise the
            // two are joined as the javadoc describes.
            audio.trackInfoTitle = (stats.getSongTitle().length() > 0) ? (track.title + separator + separator + stats.getSongTitle()) : track.title;
            final StringBuilder sb = new StringBuilder();
            // Five lines joined by the line separator, with no trailing one: online or offline
            // (status non-zero means online), current and unique listeners, peak listeners,
            // maximum listeners, bitrate.
            sb.append(audio.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator).append(audio.getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners})).append(separator).append(audio.getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners})).append(separator).append(audio.getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners})).append(separator).append(audio.getString(R.string.metadata_bitrate, new Object[]{stats.bitrate}));
            shoutcast = sb.toString();
        } else {
            audio.trackInfoTitle = track.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // The description comes from the track whether or not stats were fetched, so it can appear
        // even when the stats section is hidden.
        audio.trackInfoDescription = track.description;
    }

    /**
     * Carries the service's current track and playback state over to a newly loaded list, then
     * hands that list to the service. Nothing happens when the service is not bound or the new
     * list is null.
     */
    static void syncPlaylist(final Audio549537 audio, final Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly the old screen list, index mapping is
                // skipped. When it holds some other list that does not match the new one either,
                // the method returns before setPlaylist, leaving the service untouched.
                if (!servicePlaylist.isEqualTo(audio.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item really is the one
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri; for example an item that moved from position 4 to 2
                    // after a reload is found at 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state, which savePlaybackState
                // later writes out by name.
                playlist.playerState = audio.audioService.getState();
            }
            // When the service had no list at all, the new one is installed straight away. Every
            // setPlaylist in this class is followed by resetting startIndex to 0.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    /**
     * onStop clears the cached seek bar, so it is looked up again here before being reset; the
     * time label is reset even when no seek bar exists.
     */
    static void resetSeekBar(final Audio549537 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    static void startTitleBlink(final Audio549537 audio) {
        if (audio.titleBlinker != null) {
            audio.titleBlinker.start();
        }
    }

    /**
     * Called after a new list arrives or the service connects, so both indicators match the stored
     * modes.
     */
    static void updateModeIndicators(final Audio549537 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * May be called from a task's result path; the UI work is posted to handler so it runs on the
     * handler's thread. infoTask and pendingTrack are cleared at once so a later recreation does
     * not start the fetch again.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackInfo2 stats) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one.
                    Audio549537.this.removeDialog(3);
                    Audio549537.fillTrackInfo(Audio549537.this, track, stats);
                    Audio549537.this.trackInfoScrollY = 0;
                    Audio549537.this.showingTrackInfo = true;
                    Audio549537.this.showDialog(2);
                    Audio549537.this.isNewBadStreamUri(track.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for a track: the title followed by any non-empty album, artist and
     * year in brackets, plus the uri for web links. For example title "Song", artist "A", year
     * "1999" and no album give "Song (A, 1999)". With no title the uri alone is used; a null track
     * leaves the inserted text empty. The result is wrapped in the listening_to string.
     */
    private String getListeningText(final AudioItem track) {
        String s = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;
                final boolean ha = album != null && album.length() > 0;
                final boolean ha2 = artist != null && artist.length() > 0;
                final boolean ha3 = year != null && year.length() > 0;
                if (ha || ha2 || ha3) {
                    title += " (";
                    if (ha) {
                        title = title + album;
                        if (ha2) {
                            title = title + ", " + artist;
                        }
                        if (ha3) {
                            title = title + ", " + year;
                        }
                    } else if (ha2) {
                        title += artist;
                        if (ha3) {
                            title = title + ", " + year;
                        }
                    } else if (ha3) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                s = title;
            } else {
                final String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    s = track.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * Null or empty messages are ignored. The toast is made once with duration 0, the short
     * length, and then only its text changes between shows.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence) message);
                this.toast.show();
            }
        }
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row (0 when none is
     * fully visible), and, when a list exists, the playback state name and current index. commit
     * writes synchronously before onPause or a refresh continues.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with the row layout; later calls only swap the list into
     * the existing adapter. The list is then scrolled to the saved listIndex, so every reload
     * returns to the position savePlaybackState last stored.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter((Context) this, this, this, this.playlist, R.layout.audio_list_row_audio549537));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // Auto-play only fires once a service is bound. It starts a track only when the service is
        // stopped, or paused on a different list. It never interrupts playback that is running
        // or paused on this same list. autoPlayTrack is cleared whether or not it played.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Publishes an initial list descriptor through the manager's static setCurrentPlaylist, then
     * starts the manager with the EXPAND action and the ids of the four track arrays.
     * SAVE_AFTER_EXPANDING asks it to write the result to the json file. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and both paths in PlaylistManagerReceiver stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selratia.falah_masridi.Audio549537.PlaylistManager.action.EXPAND", (Uri) null, (Context) this.getApplicationContext(), (Class) Audio549537_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) this);
        expander.path = "Audio549537/playlist_992030_841869_549537";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The descriptor gets the stored modes, so an expanded list starts in the same shuffle and
        // repeat modes as the indicators show.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio549537_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549537_track_files);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549537_track_titles);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549537_track_descriptions);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549537_track_types);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549537_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * n is the maximum age passed as MAX_AGE_MILLISECS; onCreate and onRestart pass 86400000 (24
     * hours in milliseconds) and onCreate passes 0 after a recreation with the info dialog
     * involved. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.selratia.falah_masridi.Audio549537.PlaylistManager.action.LOAD", (Uri) null, (Context) this, (Class) Audio549537_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549537_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * The list is handed to the manager through the static setter before the SAVE intent starts,
     * so the manager finds it when it handles the action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selratia.falah_masridi.Audio549537.PlaylistManager.action.SAVE", (Uri) null, (Context) this, (Class) Audio549537_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549537_playlist.json");
        Audio549537_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio549537_activity_title);
    }

    /**
     * The possible parent screens come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio549537.parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the screen and starts getting the playlist; services are bound later in onStart, so
     * nothing here uses audioService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
        this.setToolbarTitle(R.string.Audio549537_activity_title);
        // The stub is replaced by the music_controls layout. setInflatedId(-1) is NO_ID, so the
        // inflated root keeps whatever id that layout gives it; a failed inflate hides the stub.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick only if the layout has it, so layouts without some
        // buttons still work.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton imageButton2 = this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton imageButton3 = this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton imageButton4 = this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener((View.OnClickListener) this);
        }
        // The layout must contain R.id.recycler: playTrackAt, refreshPlayerUi, the receivers and
        // the click handlers call getAdapter on it without a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context) this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getThemeColor(this);
        }
        // b records whether a track-info dialog was showing or its fetch was running before the
        // activity was recreated.
        boolean b = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            b = this.showingTrackInfo;
            // Restores the dialog text, the stream uri, the pending fetch, the title and the
            // refresh flags saved by onSaveInstanceState; a restored title is shown before any
            // service connects.
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                b = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play index is read on each creation, including recreation, since getIntent
            // returns the same launching intent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from it and a plain list is
        // built here at once. When the manager is already loading or expanding, its broadcast will
        // deliver the list after onStart registers the receiver.
        if (!Audio549537_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549537_track_types, R.array.Audio549537_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long n;
                // b is true whenever showingTrackInfo is, so the age is 0 exactly when a dialog or
                // fetch was restored; a fresh launch uses 86400000.
                if (!this.showingTrackInfo && !b) {
                    n = 86400000L;
                } else {
                    n = 0L;
                }
                this.loadPlaylist(n);
            } else {
                // A non-expandable list is built synchronously from the four arrays and shown
                // straight away; needRefresh keeps its restored or default value.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) this);
                expander.path = "Audio549537/playlist_992030_841869_549537";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio549537_track_files, R.array.Audio549537_track_titles, R.array.Audio549537_track_descriptions, R.array.Audio549537_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand. The
            // spinner is restarted if an expansion is still running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549537_track_types, R.array.Audio549537_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio549537_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        this.applyThemeColors(-1);
    }

    /**
     * swatchColor -1 means no swatch, and the controls background stays as it was. n is passed on
     * as the control color, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int n) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    /**
     * Sets the current index on the local list first, so the row highlight moves even when nothing
     * plays. Playback starts only when the adapter has an item at that index and the service is
     * bound.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (((adapter != null) ? ((AudioItem) adapter.getItem(index)) : null) != null && this.audioService != null) {
            // The service receives this screen's list with startIndex 0 and auto-resume off before
            // the play intent with TRACK_INDEX is sent.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
            intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView lets refreshPlayerUi replace the title with the new track's
            // now-playing text, since it overwrites the title when titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; the same play intent is used for binding, and
                // onServiceConnected refreshes the UI once connected.
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed; refresh is kept
     * only when needRefresh is true, and a spinner start deferred earlier is replayed once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressing) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Expanding the action view shows the progress state. Without a menu item the request is kept
     * in refreshProgressing, which onCreateOptionsMenu replays and onSaveInstanceState saves.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            this.refreshProgressing = true;
            return;
        }
        this.refreshProgressing = false;
    }

    /**
     * Collapsing needs the item, but the deferred flag is cleared in every case, so a stop before
     * the menu exists cancels a pending start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressing = false;
    }

    /**
     * Binds both services and registers the receivers only when not already bound or registered;
     * onStop clears the fields, so each start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; the connection callback
            // then merges playlists and handles auto-play.
            final Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", (Uri) null, (Context) this, (Class) AudioService.class);
            intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            this.bindService(new Intent((Context) this, (Class) AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter2.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            intentFilter2.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            intentFilter2.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter2);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        // Runs with whatever audioService reference is still held; onServiceConnected refreshes
        // again once the binding completes.
        this.refreshPlayerUi();
    }

    /**
     * n records whether the item was handled here; with n of 0 the item also goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int n;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the list to the current track, if there is one.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex()) && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText((Context) this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                n = 1;
                break;
            }
            // The scroll position is saved first, so refreshList scrolls back to it when the
            // expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio549537.getEventName();
                this.getActivityTitleForAnalytics();
                n = 1;
                break;
            }
            // Repeat items are handled only when a list exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    n = 1;
                    break;
                }
                n = 0;
                break;
            }
            // The share text comes from the service's now-playing text while it is prepared,
            // skipped when that text is the no_track string, with a web link's uri appended.
            // Without a prepared service the local current item is used, and an empty result falls
            // back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        String s = text;
                        if (s.length() > 0) {
                            s += " ";
                        }
                        text = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                final StringBuilder sb = new StringBuilder();
                String string = text;
                if (text.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[]{AppColors.getAppName((Context) this, this.themeColor)});
                }
                sb.append(string);
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sb.toString());
                this.startActivity(intent);
                n = 1;
                break;
            }
            // Shuffle items leave n at 0, so after the mode changes the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                n = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                n = 0;
                break;
            }
            // The stop request goes to the service as a startService intent rather than a direct
            // call.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
                }
                n = 1;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }
        if (n == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Applies the mode to the local list and to the service's list. The service's list is
     * reshuffled only when its order differs from the local one, so when both fields refer to the
     * same list it is shuffled once. The mode is stored as "PLAYLIST_MODE", and a toast shows only
     * when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Preferences win. valueOf never returns null, so the list and service fallbacks run only when
     * getPrefs returns null; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the local list, then the service, then
     * SEQUENTIAL; an unknown stored name throws in valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE tints the icon with the active color and SEQUENTIAL with the inactive one. The icon
     * drawable is replaced only for SEQUENTIAL and any other value.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            final int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Modes live in a named file, separate from the activity-private preferences that hold
     * listIndex, so any code opening the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selratia.falah_masridi.AudioActivity", 0);
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color applied at the end.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor((Context) this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local list, so both agree before the indicator and
     * the "REPEAT_MODE" preference are updated.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Dialog 2 is the track info; its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder((Context) this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio549537.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio549537.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context) this);
                progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, forgets the pending
                        // track and removes the dialog, so a later request starts afresh.
                        if (Audio549537.this.infoTask != null) {
                            Audio549537.this.infoTask.cancel(true);
                            Audio549537.this.infoTask = null;
                            Audio549537.this.pendingTrack = null;
                            Audio549537.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode without its own case check the repeat-off entry.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2 each section shows its heading, divider and text only when its string is
     * non-empty; the title falls back to track_has_no_title. For dialog 3 it starts the fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence) trackInfoTitle);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence) this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence) this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence) this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence) this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence) this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; before layout the content
                        // has no height and scrollTo would stay at the top.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio549537.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (n == 3) {
            // pendingTrack decides what to fetch. Live streams get listener stats unless their uri
            // equals the one stored in lastBadStreamUri; in that case the dialog opens at once with
            // empty stats. Other tracks are read from assets or over the network.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (this.isNewBadStreamUri(pendingTrack.uri)) {
                        // pendingTrack stays set during the fetch, so onSaveInstanceState saves it
                        // and a recreated activity repeats the fetch.
                        this.pendingTrack = pendingTrack;
                        final StreamInfoTask streamTask = new StreamInfoTask(new TrackResultListener(this, pendingTrack));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{pendingTrack.uri});
                        return;
                    }
                    this.showTrackInfoDialog(pendingTrack, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = pendingTrack;
                final TrackInfoLoadedCallback infoCallback = new TrackInfoLoadedCallback(this, pendingTrack);
                if (pendingTrack.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.infoTask = assetTask;
                    try {
                        final String uri = pendingTrack.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the list's folder when it is set and
                        // non-empty; for example folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, pendingTrack));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(infoCallback);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{pendingTrack.uri});
                return;
            }
            // With no pending track the failure runnable is posted instead of opening the info
            // dialog.
            if (this.handler != null) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll position and playback state current whenever the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * The running info fetch is cancelled so it does not deliver into a destroyed activity; the
     * service reference is dropped with it.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * TrackInfoScrollY is written only while the dialog is showing; otherwise the key is absent
     * and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressing);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are refreshed: an EXPANDED status expands again, SAVED reloads the
     * file with the usual maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus playlistStatus = Audio549537_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list is saved only when it is expandable and the manager is not already saving or
     * expanding. The sync task is cancelled, both services unbound and all four receivers
     * unregistered, so onStart can set them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio549537_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected restarts the blink after the rebind if the track is still paused.
        this.resetTitleBlink();
        // Dropping the cached views makes setTitleText and refreshPlayerUi look them up again
        // after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows one of two states. When the service holds this screen's list, the seek bar is enabled
     * and filled from the service and polling starts if it plays; otherwise every control is reset
     * to "no track". isPlayingCurrentPlaylist does not check playback state, so a stopped service
     * with this list also takes the first branch.
     */
    private void refreshPlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when titleView is not cached, no status exists or
                    // the status is no_track, so an error or stream text set by a broadcast
                    // survives a refresh.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // A position of -1 means none is known, shown as 0 and "0:00"; the same rule
                    // applies to the duration label.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. The third argument is fromUser, so
                // setProgress calls from the updater and the receivers do not trigger seeks; a
                // user drag seeks only while the service holds this list.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio549537.this.audioService != null) {
                            if (Audio549537.this.isPlayingCurrentPlaylist()) {
                                Audio549537.this.audioService.seekTo(n);
                            }
                            Audio549537.this.setCurrentTimeText(Audio549537.formatTime(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.resetTitleBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing state counts only when the service holds this
     * screen's list; otherwise play is shown.
     */
    private void updatePlayPauseButtons(final boolean b) {
        boolean a = b;
        if (b) {
            a = b;
            if (!this.isPlayingCurrentPlaylist()) {
                a = false;
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (a) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (a) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the label hidden mid-blink, so it is made visible
     * again; nothing happens until the label has been looked up.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions such as -1 are ignored; any other index goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action in onContextItemSelected: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info, 11 download and play, 12 download, 19 delete download. The item id
     * carries the track index. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence) item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // The download items, handled in onContextItemSelected, are offered for tracks that can
            // be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the track's file is downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                if (this.cacheService != null && this.cacheService.canCancelDownload(item.uri)) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                if (this.cacheService != null && this.cacheService.isFileCached(item.uri)) {
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu; -1 goes to the superclass.
     * Cases that break out of the switch record the analytics event at the end; the others return
     * directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info for a track is shown by setting pendingTrack and opening dialog 3, whose
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sounds need the system write-settings permission first and storage permission
            // second. With write access already present the storage step starts; otherwise the
            // settings screen is requested and onActivityResult continues the flow.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share uses getListeningText for the selected row, with the app name as fallback, and
            // shows an error toast when there is no list or no item at that index.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.getListeningText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{AppColors.getAppName((Context) this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download-and-play builds a PendingIntent that starts AudioService with the track
            // index, player type 0, list id, manager prefix and title, plus a nested PendingIntent
            // that reloads the json list. Fresh request codes from IdGenerator keep the two
            // PendingIntents from matching existing ones.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item4.title;
                        final Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", (Uri) null, (Context) this, (Class) AudioService.class);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549537_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio549537_PlaylistManager.createLoadIntent((Context) this, "Audio549537_playlist.json");
                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context) this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService((Context) this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText((Context) this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the uri, autoplay true and the play
                        // PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item4.uri, false, true, service);
                        } else {
                            final Intent intent5 = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                            intent5.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item4.uri);
                            intent5.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                            intent5.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent5);
                        }
                        break;
                    }
                }
                return true;
            }
            // A plain download uses the bound service when present and otherwise a DOWNLOAD intent
            // with autoplay false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item5.uri);
                            return true;
                        }
                        final Intent intent6 = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                        intent6.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item5.uri);
                        intent6.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                        this.startService(intent6);
                        return true;
                    }
                }
                return true;
            }
            // Cancel needs the bound cache service; without it the selection does nothing.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        this.cacheService.cancelDownload(item6.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the chosen index and then record the analytics event after the
            // switch.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                break;
            }
            case 16: {
                // Pause and stop are sent only when the service holds this screen's list and that
                // item is its current one.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    final Intent intent2 = new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
                    this.startService(intent2);
                }
                return true;
            }
            // Stop follows the same rule as pause: only the service's current item of this
            // screen's list is stopped.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    final Intent intent3 = new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
                    this.startService(intent3);
                }
                return true;
            }
            // Rewinds a track. For the service's current item of this list it seeks to 0 and
            // clears the stored progress; for any other item it only clears the stored progress,
            // and only with the cache service bound. The list is redrawn when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean b = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        b = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deleting uses the bound cache service when present and otherwise a DELETE intent
            // with the track uri.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item3.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                        intent4.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item3.uri);
                        this.startService(intent4);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        Audio549537.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Handles the player bar. Play installs this screen's list in the service and sends its
     * current index, which is -1 when no track is selected and is sent as is.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio549537.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            Playlist.ShuffleMode shuffleMode2;
            String s;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                s = this.getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                s = this.getString(R.string.audio_shuffle_is_off);
            }
            this.setShuffleMode(shuffleMode2, s);
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * -1 takes the foreground color of the toolbar theme; if the theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor is derived from activeColor through the
     * theme, or equals it when there is no theme. Play, pause, prev, next and the time and title
     * labels get the active color, and the two mode indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId((Context) this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext((Context) this, themeRes));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes2 = ThemeUtils.getAttrResourceId((Context) this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext((Context) this, themeRes2), this.activeColor);
        }
        final ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; phone type 0 is PHONE_TYPE_NONE, which
     * counts as no phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before API level 23 there is no runtime check for system settings writes, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context) this);
    }

    /**
     * Remembers the request, then asks for storage permission if needed: with a rationale dialog
     * first when Android asks for one, otherwise directly, using the sound kind 1 to 3 as request
     * code for onRequestPermissionsResult. With the permission already granted the sound is set at
     * once.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission((Context) this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio549537.this.pendingRequestCode = -1;
                                Audio549537.this.pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio549537.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio549537.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio549537.this.pendingRequestCode = -1;
                                Audio549537.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio549537.this.pendingRequestCode = -1;
                        Audio549537.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            return;
        }
        // Sound kinds map to ringtone types 1, 2 and 4, the RingtoneManager constants for
        // ringtone, notification and alarm; the pending values are cleared once the set request is
        // made.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtoneFromTrack(pendingItemIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(pendingItemIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(pendingItemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Explains the need for settings access and, on OK, opens the system write-settings screen for
     * this package with request code 50; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio549537.this.pendingRequestCode = -1;
                        Audio549537.this.pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        Audio549537.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio549537.this.pendingRequestCode = -1;
                        Audio549537.this.pendingItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio549537.this.pendingRequestCode = -1;
                Audio549537.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Request 50 is the return from the write-settings screen. If access is now granted and a
     * request is remembered, the storage step runs with the remembered kind and track; otherwise
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int n, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, n, intent);
    }

    /**
     * A result of 0 is PERMISSION_GRANTED; codes 1 to 3 set the remembered track as ringtone type
     * 1, 2 or 4. The pending values are cleared after every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 4);
                }
                break;
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 used by setRingtoneFromTrack; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused for every type,
     * and ringtone type 1 is refused on devices without a phone; otherwise SetRingtoneService gets
     * the item, the list folder and the type.
     */
    private void setRingtoneFromTrack(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context)this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeLabel(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhone() && n2 == 1) {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText((Context)this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeLabel(n2) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so later comparisons with
     * no_track still see the latest text.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart through the which argument.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder((Context) this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A null uri returns false. Any other uri returns true unless it equals lastBadStreamUri.
     */
    private boolean isNewBadStreamUri(final String s) {
        return s != null && !s.equals(this.lastBadStreamUri);
    }

    /**
     * True when the service's list matches this screen's list; playback state is not checked, so a
     * paused or stopped service with this list also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. For LOADED and EXPANDED, b is computed against the
     * old list before it is replaced: true when the service is bound and holds no list or a list
     * matching the old screen list, false when the service is missing or holds some other list.
     * Only with b true is the new list pushed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean b = true;
            if ("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio549537.this.audioService == null
                        || Audio549537.this.audioService.getPlaylist() != null && !Audio549537.this.audioService.getPlaylist().matches(Audio549537.this.playlist)) {
                    b = false;
                }
                // The stored modes are applied to the new list, overriding whatever the manager
                // delivered.
                final Playlist.RepeatMode repeatMode = Audio549537.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio549537.this.getShuffleMode();
                final Playlist currentPlaylist = Audio549537_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio549537.this.playlist = currentPlaylist;
                    Audio549537.this.playlist.repeatMode = repeatMode;
                    Audio549537.this.playlist.shuffleMode = shuffleMode;
                    Audio549537.syncPlaylist(Audio549537.this, Audio549537.this.playlist);
                    Audio549537.this.refreshList();
                    Audio549537.updateModeIndicators(Audio549537.this);
                    // A loaded list is written back through savePlaylist and the player UI
                    // refreshed, with the blink restarted when the service is paused on this list.
                    Audio549537.this.savePlaylist();
                    if (b) {
                        Audio549537.this.audioService.setPlaylist(Audio549537.this.playlist);
                        Audio549537.this.audioService.startIndex = 0;
                    }
                    Audio549537.shouldRefreshOnPlay();
                    Audio549537.this.refreshPlayerUi();
                    Audio549537.isProgressLoggingEnabled();
                    if (Audio549537.this.audioService != null && Audio549537.this.isPlayingCurrentPlaylist() && Audio549537.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio549537.startTitleBlink(Audio549537.this);
                    }
                    Audio549537.isCacheStatusEnabled();
                }
                return;
            }
            if ("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio549537.this.expandPlaylist();
                return;
            }
            if ("com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio549537.this.audioService == null
                        || Audio549537.this.audioService.getPlaylist() != null && !Audio549537.this.audioService.getPlaylist().matches(Audio549537.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio549537.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio549537.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio549537_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio549537.this.playlist = currentPlaylist2;
                    Audio549537.this.playlist.repeatMode = repeatMode2;
                    Audio549537.this.playlist.shuffleMode = shuffleMode2;
                    Audio549537.syncPlaylist(Audio549537.this, Audio549537.this.playlist);
                    Audio549537.this.refreshList();
                    Audio549537.updateModeIndicators(Audio549537.this);
                    if (b) {
                        Audio549537.this.audioService.setPlaylist(Audio549537.this.playlist);
                        Audio549537.this.audioService.startIndex = 0;
                    }
                    Audio549537.isCacheStatusEnabled();
                }
                // The spinner stops after an expansion even when the manager delivered no list.
                Audio549537.this.stopRefreshProgress();
                return;
            }
            if (!"com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.falah_masridi.Audio549537.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio549537.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio549537.isCacheStatusEnabled();
        }
    }

    /**
     * Every action is ignored unless the service holds this screen's list, so updates from another
     * list never touch this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio549537.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and a PlaybackState constant name: valueOf
                // throws on null or unknown names.
                final String stringExtra = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio549537.this.audioService != null) {
                            Audio549537.this.setTitleText(Audio549537.this.audioService.getNowPlayingText());
                        }
                        Audio549537.this.updatePlayPauseButtons(true);
                        Audio549537.this.resetTitleBlink();
                        if (Audio549537.this.seekBar != null) {
                            Audio549537.this.seekBar.setProgress(0);
                        }
                        Audio549537.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the bar returns to zero with the play button shown; a title other
                    // than no_track is blanked.
                    case Stopped: {
                        Audio549537.resetSeekBar(Audio549537.this);
                        Audio549537.this.updatePlayPauseButtons(false);
                        Audio549537.this.resetTitleBlink();
                        if (Audio549537.this.statusText != null && !Audio549537.this.statusText.equals(Audio549537.this.getString(R.string.no_track))) {
                            Audio549537.this.setTitleText("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the one-second polling.
                    case Playing: {
                        Audio549537.shouldRefreshOnPlay();
                        Audio549537.this.refreshPlayerUi();
                        Audio549537.this.updatePlayPauseButtons(true);
                        Audio549537.this.resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio549537.this.updatePlayPauseButtons(false);
                        Audio549537.startTitleBlink(Audio549537.this);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's playback state is
                // current.
                final RecyclerView.Adapter adapter = Audio549537.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates are applied only after refreshPlayerUi has looked up the seek bar.
            if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio549537.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    Audio549537.this.seekBar.setProgress(intExtra);
                    Audio549537.this.setCurrentTimeText(Audio549537.formatTime(intExtra));
                    return;
                }
                Audio549537.isProgressLoggingEnabled();
                return;
            }
            if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio549537.shouldUpdateNowPlaying();
                // Empty text shows no_track. While the service is stopped a non-empty text is
                // blanked unless the title is no_track, matching the Stopped handling above.
                String stringExtra = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio549537.this.audioService != null && Audio549537.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio549537.this.statusText != null
                            && !Audio549537.this.statusText.equals(Audio549537.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio549537.this.getString(R.string.no_track);
                }
                Audio549537.this.setTitleText(stringExtra);
                return;
            }
            // Only ERROR has an effect: its message, when present, replaces the title.
            if (!"com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (stringExtra4 != null) {
                    Audio549537.this.setTitleText(stringExtra4);
                }
            }
        }
    }

    // Reconciles the cache service's per-item state with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads every field through it.
         */
        Audio549537 owner;

        /**
         * Runs on a background thread and returns whether any cache record changed, so
         * onPostExecute redraws only when needed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            final AudioService audioService = this.owner.audioService;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                final boolean canCache = NetworkState.isCacheAllowed();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service holds another list, the current item is AudioItem.empty()
                    // and sameAs is false, so no item gets a playback state and any record left in
                    // PLAYING or STREAMING is set to STOPPED.
                    final boolean sameAs = playlist.matches(audioService.getPlaylist());
                    final AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item; records already changed
                    // stay changed.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A record marked cached is unmarked when caching is not allowed
                                // or its file is gone. A DOWNLOADED record that is not marked is
                                // marked when its file exists and caching is allowed, and
                                // otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(canCache && Audio549537.isCachedFileExists(this.owner, cacheItem.fileName))) {
                                        this.owner.cacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && Audio549537.isCachedFileExists(this.owner, cacheItem.fileName)) {
                                        this.owner.cacheService.markCached(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, queued records of downloadable non-live
                                // tracks are downloaded again.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the same list gets STREAMING or PLAYING while
                            // the service plays, PAUSED while paused, and no change otherwise.
                            if (sameAs && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback and queue
                    // states are left as they are.
                    final int size2 = playlist.size();
                    changed = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item2 = playlist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (this.owner.cacheService.containsItem(uri2)) {
                                final CacheItem cacheItem2 = this.owner.cacheService.getCacheItem(uri2);
                                if (cacheItem2.cached) {
                                    if (canCache && Audio549537.isCachedFileExists(this.owner, cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.markCached(uri2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && Audio549537.isCachedFileExists(this.owner, cacheItem2.fileName)) {
                                        this.owner.cacheService.markCached(uri2, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                final AudioCacheService cacheService = this.owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
         * drawn.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
