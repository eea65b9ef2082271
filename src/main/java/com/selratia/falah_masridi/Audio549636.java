/*
 * Runs one playlist screen. onCreate either builds the list at once from resource arrays or, for
 * lists that need expanding, asks the playlist manager for it; PlaylistManagerReceiver installs
 * what comes back. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop undoes each of these, so the two must change together. Once list and
 * player service both exist they share one list, and list taps, the player bar and the menus
 * become service intents. Track info goes through dialog 3, whose preparation starts a background
 * lookup that ends in dialog 2, and CacheSyncTask reconciles download states on each cache
 * connect.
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

/**
 * Track list screen for one bundled playlist. It keeps a local Playlist, binds to AudioService for
 * playback and to AudioCacheService for downloads, and gets playlist load, save and expand results
 * from Audio549636_PlaylistManager by local broadcast.
 */
public class Audio549636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Text last given to setTrackTitle, kept even when the title view is missing. Several paths
   * compare it with the no_track string before overwriting it. It travels through the instance
   * state, so a recreated screen shows the same title at once.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * cacheBinding turns true when bindService is called and stays true until onStop; cacheBound
   * turns true on connect and false on disconnect. onStart binds only when both are false, and
   * onStop unbinds when either is true, so a bind still in flight is released as well.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created and started on every cache service connect, and it reads the activity through its
   * activity field. onStop cancels it, and a cancelled task skips the row refresh in
   * onPostExecute.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content of dialog 2, replaced on each onCreateDialog. onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll view. It stays set after the dialog closes, which is why
   * both of them also check showingTrackInfo.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info text. onSaveInstanceState reads it from the live dialog,
   * onCreate restores it (0 when absent) and onPrepareDialog applies it. Every new result resets
   * it to 0, so fresh info starts at the top.
   */
  int trackInfoScrollY;
  /**
   * Strings shown in dialog 2 and saved across recreation. onPrepareDialog hides a row when its
   * string is null or empty, and a missing title shows track_has_no_title instead. setTrackInfo
   * and the lookup callbacks overwrite them together.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched, set just before showDialog(3) and read when that dialog is
   * prepared. It is saved as a parcelable, so a recreated screen can run the lookup again. It is
   * cleared when a result arrives, when the wait is cancelled or when the asset cannot be opened.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup, whichever of the stream, asset or file task was started. Cancelling dialog
   * 3 or destroying the screen cancels it, with interruption allowed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream url whose stats lookup failed before. isNewStreamUri compares against it, so that url
   * shows empty stats instead of fetching again. Volatile makes a write on one thread visible to
   * reads on another. It is saved in the instance state.
   */
  volatile String lastBadStreamUri;
  /**
   * True when Playlist.isExpandable finds entries in the resource arrays that need expanding. Such
   * a list comes through the playlist manager, is saved in onStop and is reloaded or re-expanded
   * in onRestart. Otherwise onCreate builds the list directly from the arrays.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the player service exist. onServiceConnected
   * and setupPlaylistAdapter clear it when they act, and autoPlayTrack takes precedence over it.
   */
  private boolean playFirstPending;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Refresh action from the options menu. It is null before the menu exists or when the menu has
   * no refresh action, and while it is null the refresh animation methods only update
   * progressActive.
   */
  private MenuItem refreshMenuItem;
  /**
   * True while the refresh animation is wanted but could not start because the menu item was
   * missing; onCreateOptionsMenu then starts it. It is saved across recreation, so an expansion in
   * progress keeps its spinner.
   */
  private boolean progressActive;
  /**
   * Keeps the refresh action in the options menu. It is set only for expandable lists, the ones
   * that can be expanded again.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private NowPlayingHelper cacheSession;
  /**
   * View references looked up lazily by their setters. onStop nulls seekBar and trackTitleView so
   * the next start looks them up again. A null seekBar also stops the one-second progress loop at
   * its next run.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved. onCreate fills it from AppColors.getThemeColor, and the share fallback
   * text uses it.
   */
  int accentColor = -1;
  /**
   * A ringtone request waiting on a permission, -1 when there is none. pendingType holds the menu
   * group (1 ringtone, 2 notification sound, 3 alarm sound) and doubles as the storage permission
   * request code that onRequestPermissionsResult switches on. Every exit path resets both fields.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, with its text replaced on each call, so mode changes in quick
   * succession update a single message.
   */
  private Toast toast = null;
  /**
   * Starting values only. applyToolbarColors replaces both in onCreate and again when the toolbar
   * swatch arrives.
   */
  private int activeIndicatorColor = -536870913;
  private int inactiveIndicatorColor = -536870913;
  /**
   * Same bind bookkeeping as the cache pair. serviceBinding is set when bindService is called in
   * onStart or playTrack, serviceBound is set on connect, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Menu switches, all true and assigned nowhere else. Each gates its context menu entry or the
   * share action, and the onContextItemSelected handlers check them again.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the paused-time blink. Each blinker tick applies it and then flips it, so starting
   * from false the label goes hidden, shown, hidden and so on.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the UI thread, so runnables posted to it from task callbacks
   * touch views on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of onServiceConnected
   * and setupPlaylistAdapter first sees both the list and the service consumes it and resets it to
   * -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Service connection for playback. On connect it stores the service, refreshes the player bar
   * and settles which playlist object the screen and the service share. It then runs any pending
   * auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes out of a reference held by the binder; the null checks below allow for
      // it being absent.
      Audio549636.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio549636.this.serviceBound = true;
      Audio549636.this.refreshPlayerUi();
      // A paused track of this list is signalled by blinking the current time.
      if (Audio549636.this.audioService != null && Audio549636.this.isPlayingCurrentPlaylist()
          && Audio549636.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio549636.this.blinkCurrentTime();
      }
      // Playlist hand-off. A non-empty service list that matches this one is adopted, so screen,
      // adapter and service share one object with its current index and state. A missing or empty
      // service list is replaced by this screen's list. A non-empty service list for another
      // playlist is left playing untouched.
      if (Audio549636.this.playlist != null && Audio549636.this.audioService != null) {
        Playlist servicePlaylist = Audio549636.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio549636.this.playlist.matches(servicePlaylist)) {
            Audio549636.this.playlist = servicePlaylist;
            Audio549636.this.audioService.startIndex = 0;
            Audio549636.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio549636.this.trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio549636.this.audioService.setPlaylist(Audio549636.this.playlist);
          Audio549636.this.audioService.startIndex = 0;
          Audio549636.this.audioService.setAutoResume(false);
        }
        // Unlike setupPlaylistAdapter, this path starts the pending track whatever the service
        // state. autoPlayTrack wins over playFirstPending, and both are cleared. With no list yet,
        // the request waits for setupPlaylistAdapter.
        if (Audio549636.this.autoPlayTrack >= 0) {
          Audio549636.this.playTrack(Audio549636.this.autoPlayTrack);
          Audio549636.this.autoPlayTrack = -1;
          Audio549636.this.playFirstPending = false;
        } else if (Audio549636.this.playFirstPending) {
          Audio549636.this.playTrack(0);
          Audio549636.this.playFirstPending = false;
        }
      }
      // The icons read the modes from preferences, so they are refreshed even when no list is
      // present.
      Audio549636.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio549636.this.serviceBound = false;
    }
  };

  /**
   * Service connection for the download cache. Each connect prepares the cache files and starts a
   * new CacheSyncTask; a disconnect only clears the bound flag and cacheSession.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio549636.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio549636.this.cacheBound = true;
      // These two calls run before the sync task is created, so the task reads whatever cache
      // state they leave.
      Audio549636.this.audioCacheService.switchFile("audio_cache.dat");
      Audio549636.this.audioCacheService.mergeAndDelete("Audio549636_cache.dat");
      // Sync the cache state to the playlist state
      Audio549636.this.cacheTask = new CacheSyncTask();
      // activity must be set before execute, because doInBackground reads the playlist and both
      // services through it.
      Audio549636.this.cacheTask.activity = Audio549636.this;
      Audio549636.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio549636.this.cacheBound = false;
      Audio549636.this.cacheSession = null;
    }
  };

  // Toggles the current time label on each tick while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Without the time view the tick does nothing and the phase does not advance.
      if (Audio549636.this.currentTimeView != null) {
        if (Audio549636.this.blinkVisible) {
          Audio549636.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio549636.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio549636.this.blinkVisible = !Audio549636.this.blinkVisible;
      }
    }
  });

  /**
   * One-second progress poll. Each run copies the service position into the seek bar and the
   * current time label, then reposts itself only while the service is playing, so the loop ends on
   * its own after a pause or stop. It also ends when the service or seekBar is null.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Audio549636.this.audioService != null) {
        if (Audio549636.this.seekBar != null) {
          int position = Audio549636.this.audioService.getPosition();
          // A position of -1 shows 0:00 rather than a formatted time.
          if (position != -1) {
            Audio549636.this.seekBar.setProgress(position);
            Audio549636.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio549636.this.seekBar.setProgress(position);
            Audio549636.this.setCurrentTimeText("0:00");
          }
          if (Audio549636.this.audioService.isPlaying()) {
            Audio549636.this.seekBar.postDelayed(Audio549636.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share line for one item: the title, followed by any artist, album and year in
   * brackets, separated by commas. Title "Song" with artist "A" and year "1999" gives "Song (A,
   * 1999)"; album "B" alone gives "Song (B)"; year alone gives "Song (1999)". The result always
   * goes through the listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String text = "";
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
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A web link appends a space and its uri, so "Song (A)" with uri "u" becomes "Song (A) u".
        // The title is never empty here, so the space is always added. An item with no title falls
        // back to its uri, or to an empty string.
        text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(com.selratia.falah_masridi.R.string.listening_to, text);
  }

  /**
   * Second step of a ringtone request, run once write-settings access is known. It records the
   * request, then checks write-external-storage. If that is missing, it shows a rationale dialog
   * or asks directly, with the type as request code, and onRequestPermissionsResult finishes the
   * job. If it is granted, it acts at once and clears the request.
   */
  private void setAsRingtonePermission(int type, int trackIndex) {
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(com.selratia.falah_masridi.R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // -1 is the positive button and -2 the negative one. showPermissionDialog gives
                // both buttons this listener, so OK asks for the permission and anything else
                // drops the request.
                switch (which) {
                  case -2:
                    Audio549636.this.pendingType = -1;
                    Audio549636.this.pendingTrackIndex = -1;
                    return;
                  case -1:
                    ActivityCompat.requestPermissions(Audio549636.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio549636.this.pendingType);
                    return;
                  default:
                    Audio549636.this.pendingType = -1;
                    Audio549636.this.pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio549636.this.pendingType = -1;
                Audio549636.this.pendingTrackIndex = -1;
              }
            });
        return;
      }
      // No rationale is needed, so the system prompt appears directly; the pending fields stay set
      // for onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Menu types map to setAsRingtone types: 1 stays 1, 2 stays 2, and 3 becomes 4, the alarm
    // value getRingtoneTypeName accepts. Any other type does nothing.
    switch (type) {
      case 1:
        setAsRingtone(trackIndex, 1);
        break;
      case 2:
        setAsRingtone(trackIndex, 2);
        break;
      case 3:
        setAsRingtone(trackIndex, 4);
        break;
      default:
        break;
    }
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing the age limit through.
   * Callers use 86400000 ms, one day, except onCreate, which passes 0 while track info is shown or
   * pending. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.selratia.falah_masridi.Audio549636.PlaylistManager.action.LOAD", null, this,
        Audio549636_PlaylistManager.class);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549636_playlist.json");
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Fills the track info dialog fields. Stats count only when non-null and not the very
   * TrackInfo2.empty() object, since the comparison is by reference. If the stream has a song
   * title, the dialog title becomes the item title, a blank line, then that song title. Artist,
   * album and year are always cleared, so onPrepareDialog hides those rows.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 stats) {
    String info;
    if (stats != null && stats != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + separator + separator + stats.getSongTitle() : item.title;
      // Five lines: online or offline from a non-zero status, current and unique listeners, peak,
      // maximum, then bitrate. Separators go between lines, with none after the last.
      info = new StringBuilder()
          .append(getString(stats.status != 0 ? com.selratia.falah_masridi.R.string.metadata_status_online
              : com.selratia.falah_masridi.R.string.metadata_status_offline)).append(separator)
          .append(getString(com.selratia.falah_masridi.R.string.metadata_current_listeners,
              Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
          .append(getString(com.selratia.falah_masridi.R.string.metadata_peak_listeners,
              Integer.valueOf(stats.peakListeners))).append(separator)
          .append(getString(com.selratia.falah_masridi.R.string.metadata_max_listeners,
              Integer.valueOf(stats.maxListeners))).append(separator)
          .append(getString(com.selratia.falah_masridi.R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
          .toString();
    } else {
      this.trackInfoTitle = item.title;
      info = "";
    }
    this.trackInfoShoutcast = info;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Final step of a live stream lookup. The task and pending item are cleared at once, but the
   * dialog swap is posted to the UI-thread handler, so the caller may be on any thread. An empty
   * stats object produces a dialog with only the title and description.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio549636.this.removeDialog(3);
          Audio549636.this.setTrackInfo(item, stats);
          Audio549636.this.trackInfoScrollY = 0;
          Audio549636.this.showingTrackInfo = true;
          Audio549636.this.showDialog(2);
          Audio549636.this.isNewStreamUri(item.uri);
        }
      });
    }
  }

  /**
   * Colours the shuffle indicator. SEQUENTIAL sets the plain shuffle icon with the inactive
   * colour, SHUFFLE keeps the current icon with the active colour, and any other value falls back
   * to the inactive look.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = findViewById(com.selratia.falah_masridi.R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveIndicatorColor;
          break;
        case SHUFFLE:
          color = this.activeIndicatorColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the screen's list and to the service's list, saves it under
   * PLAYLIST_MODE in the shared preferences, updates the icon and shows the toast when one is
   * given. Switching to SHUFFLE reshuffles the screen's list each time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is reshuffled only when there is no screen list to compare with, or when
      // hasSameOrder reports a different order, so a service list already in the screen list's
      // order keeps it.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored by enum name. getShuffleMode reads it back with valueOf, so renaming a constant
        // would break stored values.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Repeat indicator. OFF and the default case show the plain icon in the inactive colour;
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = findViewById(com.selratia.falah_masridi.R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_repeat_black_24dp));
          color = this.inactiveIndicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_repeat_one_black_24dp));
          color = this.activeIndicatorColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_repeat_black_24dp));
          // This colorPrimary filter is replaced by the active colour filter applied after the
          // switch.
          view.setColorFilter(ThemeUtils.getAttrColor(this, com.selratia.falah_masridi.R.attr.colorPrimary));
          color = this.activeIndicatorColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(com.selratia.falah_masridi.R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and to the screen's list, updates the icon, saves it
   * under REPEAT_MODE and shows the toast when one is given. Unlike shuffle, the service gets the
   * mode through setRepeatMode rather than through its list.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Both buttons get okClickListener, which tells them apart by the which argument; back or a
   * touch outside goes to cancelListener.
   */
  private void showPermissionDialog(String description, DialogInterface.OnClickListener okClickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, okClickListener)
        .setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when playback runs and the service is on this screen's list; otherwise
   * play is shown. The buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = findViewById(com.selratia.falah_masridi.R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(com.selratia.falah_masridi.R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Returns false without a cache service or a file name; otherwise checks whether the service's
   * path for that name exists on disk. CacheSyncTask calls it off the UI thread.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Returns false for null and for the last failed uri. While lastBadStreamUri is null, every
   * non-null uri counts as new.
   */
  private boolean isNewStreamUri(String s) {
    return s != null && !s.equals(this.lastBadStreamUri);
  }

  /**
   * Used when the system refuses setting writes. OK opens the write-settings screen for this
   * package with request code 50, and onActivityResult resumes the request; Cancel or back clears
   * it.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(com.selratia.falah_masridi.R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
                Audio549636.this.pendingType = -1;
                Audio549636.this.pendingTrackIndex = -1;
                return;
              case -1: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                Audio549636.this.startActivityForResult(intent, 50);
                return;
              }
              default:
                Audio549636.this.pendingType = -1;
                Audio549636.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio549636.this.pendingType = -1;
            Audio549636.this.pendingTrackIndex = -1;
          }
        });
  }

  // Points the service at the freshly loaded playlist, keeping the current track when the service plays this list
  private void syncServicePlaylist(Playlist loaded) {
    if (this.audioService != null && loaded != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // A service list that is not equal to the screen's list must at least match the loaded
        // one, or the method returns and the service keeps its list. When it matches, the current
        // index carries over. It is the service list's index if that still points at the service's
        // current item; otherwise it is that item's position in the loaded list, found by identity
        // and then by uri.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.matches(loaded)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that isValidIndex rejects, such as -1, leaves the loaded list's own current
          // index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The playback state is copied for any service list, equal or matching, so the screen
        // shows the same play state. A service with no list skips straight to the hand-over.
        loaded.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Sets the indicator colours. A colour of -1 means none was given: the active colour then comes
   * from the toolbar theme's foreground, or keeps its old value if the theme attribute is missing.
   * The inactive colour starts equal to the active one and is replaced by
   * ThemeUtils.getInactiveColor when the theme exists.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, com.selratia.falah_masridi.R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        this.activeIndicatorColor = color;
      }
    } else {
      this.activeIndicatorColor = color;
    }
    this.inactiveIndicatorColor = this.activeIndicatorColor;
    int themeId = ThemeUtils.getAttrResourceId(this, com.selratia.falah_masridi.R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveIndicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeIndicatorColor);
    }
    // Transport buttons, title and times take the active colour. Shuffle and repeat take the
    // inactive one until the icon updaters recolour them for their modes.
    ImageView playView = findViewById(com.selratia.falah_masridi.R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(com.selratia.falah_masridi.R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(com.selratia.falah_masridi.R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeIndicatorColor);
    }
    TextView currentView = findViewById(com.selratia.falah_masridi.R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.activeIndicatorColor);
    }
    ImageView prevView = findViewById(com.selratia.falah_masridi.R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(com.selratia.falah_masridi.R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(com.selratia.falah_masridi.R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(com.selratia.falah_masridi.R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = findViewById(com.selratia.falah_masridi.R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.activeIndicatorColor);
    }
  }

  /**
   * Checks in turn that external storage is mounted, a list exists, the index gives an item, the
   * item is not a live stream and, for the ringtone type, that the device has telephony. Each
   * failure shows its own long toast. Success starts SetRingtoneService with the item, the list's
   * folder and the type. type must be 1, 2 or 4, or getRingtoneTypeName throws on the error paths
   * that use it.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(com.selratia.falah_masridi.R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), 1).show();
            return;
          }
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, com.selratia.falah_masridi.R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, com.selratia.falah_masridi.R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, com.selratia.falah_masridi.R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(com.selratia.falah_masridi.R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(type)), 1).show();
  }

  private void setTotalTimeText(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(com.selratia.falah_masridi.R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  /**
   * Sets the list's current index first, so the selection moves even without a service. With an
   * adapter item and a service, the service gets this list and a play intent for the index;
   * startService keeps the service running beyond the binding. A missing binding is made with the
   * same intent; otherwise the player bar refreshes at once.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // Flag 1 is Context.BIND_AUTO_CREATE; onServiceConnected refreshes the player bar when the
        // bind completes.
        bindService(intent, this.audioConnection, 1);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTimeText(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(com.selratia.falah_masridi.R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value
   * throws IllegalArgumentException, so menu type 3 must be converted to 4 before it gets here.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    if (type != 4) {
      switch (type) {
        case 1:
          resId = com.selratia.falah_masridi.R.string.ringtone;
          break;
        case 2:
          resId = com.selratia.falah_masridi.R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = com.selratia.falah_masridi.R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the view is missing, so later comparisons and the saved state
   * see the intended title.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = findViewById(com.selratia.falah_masridi.R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Re-expands the list from the resource arrays. A descriptor with the path, modes and owner
   * class is built and parked in the manager's static slot before the EXPAND intent is sent; the
   * intent carries the four array ids and sets SAVE_AFTER_EXPANDING. The spinner starts here;
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.selratia.falah_masridi.Audio549636.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio549636_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio549636/playlist_992030_841869_549636";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio549636_PlaylistManager.setLastPlaylist(expander.build());
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
        com.selratia.falah_masridi.R.array.Audio549636_track_files);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID",
        com.selratia.falah_masridi.R.array.Audio549636_track_titles);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.selratia.falah_masridi.R.array.Audio549636_track_descriptions);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.selratia.falah_masridi.R.array.Audio549636_track_types);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549636_playlist.json");
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Installs the current list in the adapter, creating the adapter on first use, then scrolls to
   * the saved listIndex. If list and service both exist, a pending auto-play or play-first request
   * starts only when the service is stopped, or paused on a different list; the request is dropped
   * either way. With autoPlayTrack 2 and the service paused on this list, nothing plays and
   * autoPlayTrack becomes -1.
   */
  private void setupPlaylistAdapter() {
    if (this.trackList == null) {
      return;
    }
    if (this.trackList.getAdapter() == null) {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
          com.selratia.falah_masridi.R.layout.audio_list_row_audio549636));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // listIndex lives in the activity's own preferences, not in the shared file that holds the
    // modes; savePlaylistState writes it.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.trackLayoutManager != null) {
        this.trackLayoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        // && binds tighter than ||, so this reads as stopped, or paused on a different list.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.playFirstPending) {
          return;
        }
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      this.playFirstPending = false;
    }
  }

  /**
   * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF when it is unset. A stored name with no matching constant
   * makes valueOf throw IllegalArgumentException. The list, service and OFF fallbacks apply only
   * when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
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
   * Same scheme as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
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
   * Stores the first fully visible row (0 when none is fully visible), together with the list's
   * player state name and current index, in the activity's preferences. Runs in onPause and before
   * a refresh, so the scroll position survives the adapter rebuild.
   */
  private void savePlaylistState() {
    if (this.trackLayoutManager != null) {
      int position = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both exist and the service's list matches this screen's; it says nothing about
   * whether audio is playing. Player bar updates and service broadcasts are ignored while it is
   * false.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null
        && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * From API 23, writing system settings needs the user-granted WRITE_SETTINGS access; earlier
   * versions count as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as telephony present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action view if the item exists. Otherwise it leaves progressActive true,
   * so onCreateOptionsMenu can start the animation once the menu is built.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.progressActive = pending;
  }

  /**
   * Zeroes the bar and the time label, looking the bar up again if onStop dropped it.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = findViewById(com.selratia.falah_masridi.R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressActive = false;
  }

  /**
   * Rebuilds the player bar from the service; the seek bar is looked up on every call, and nothing
   * happens without it. On this screen's list the bar is enabled and, once prepared, shows
   * duration, position and times, takes the now-playing text when the title is missing or
   * no_track, and starts the one-second poll if playing. Off the list the bar is disabled and
   * zeroed, the title reads no_track, the blink stops and the rows redraw.
   */
  private void refreshPlayerUi() {
    this.seekBar = findViewById(com.selratia.falah_masridi.R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view reference was dropped, as playTrack and
          // onStop do, or when it is missing or still no_track. Other text set by a broadcast
          // therefore stays.
          if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(getString(com.selratia.falah_masridi.R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String time;
          if (position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int duration = this.audioService.getDuration();
          // A duration of -1 from the service shows 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service plays this list; the time label follows
        // the drag in either case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && Audio549636.this.audioService != null) {
              if (Audio549636.this.isPlayingCurrentPlaylist()) {
                Audio549636.this.audioService.seekTo(progress);
              }
              Audio549636.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(com.selratia.falah_masridi.R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = this.trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Places the current list in the manager's static slot, then sends SAVE naming the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.selratia.falah_masridi.Audio549636.PlaylistManager.action.SAVE", null, this,
        Audio549636_PlaylistManager.class);
    intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549636_playlist.json");
    Audio549636_PlaylistManager.setLastPlaylist(this.playlist);
    startService(intent);
  }

  private void blinkCurrentTime() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Restores visibility after stopping, so a stop during the hidden phase does not leave the time
   * blank.
   */
  private void stopTitleBlink() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Menu group ids encode the action and item ids the list position: 6 track info, 1 ringtone, 2
   * notification sound, 3 alarm sound, 4 share, 11 download and play, 12 download, 19 delete the
   * download. onContextItemSelected decodes the same numbers.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.selratia.falah_masridi.R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching setAsRingtone's refusal of type 1
      // without it.
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_share);
      }
      // The download items are offered for tracks that can be downloaded; the cancel item while its
      // download is queued or under way, and the delete item once the track's file is downloaded.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        menu.add(11, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_download);
        if (this.audioCacheService != null && this.audioCacheService.canCancelDownload(item.uri)) {
          menu.add(13, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_cancel_download);
        }
        if (this.audioCacheService != null && this.audioCacheService.isFileCached(item.uri)) {
          menu.add(19, position, 0, com.selratia.falah_masridi.R.string.audio_context_menu_delete_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.selratia.falah_masridi.R.string.Audio549636_activity_title);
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
    return getResources().getStringArray(com.selratia.falah_masridi.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. If access now exists and a request is
   * pending, it moves on to the storage permission step; otherwise the request is dropped. Every
   * code is passed on to super as well.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
          setAsRingtonePermission(this.pendingType, this.pendingTrackIndex);
        }
      } else {
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Player bar clicks. Play hands this list to the service and plays the list's current index, or
   * 0 without a list, even when the service was on another list. Pause and stop go to the service
   * whatever it plays.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == com.selratia.falah_masridi.R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == com.selratia.falah_masridi.R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == com.selratia.falah_masridi.R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == com.selratia.falah_masridi.R.id.prev) {
        // With the service on another list, prev and next only move this list's current index and
        // redraw the rows, without starting anything.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, com.selratia.falah_masridi.R.string.error_no_playlist, 1).show();
      } else if (id == com.selratia.falah_masridi.R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, com.selratia.falah_masridi.R.string.error_no_playlist, 1).show();
      } else if (id == com.selratia.falah_masridi.R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
        // off.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.selratia.falah_masridi.R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.selratia.falah_masridi.R.string.audio_shuffle_is_off));
      } else if (id == com.selratia.falah_masridi.R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.selratia.falah_masridi.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.selratia.falah_masridi.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.selratia.falah_masridi.R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatch for the track context menu, with the group as the action and the item id as the list
   * position. Group 6 stores the item and opens dialog 3, whose preparation starts the lookup.
   * Groups 1 to 3 check write-settings access first and then storage permission. An item id of -1
   * goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean cacheUpdated = false;
        // break menuGroups leaves both switches and reaches the final return true. The plain break
        // used by groups 14 and 15 only leaves the inner switch and lands on the return just after
        // it.
        menuGroups:
        switch (groupId) {
          case 1:
            if (this.ringtoneMenuEnabled) {
              // Both paths return true; the menu type is carried as pendingType until both
              // permissions are in place.
              if (canWriteSettings()) {
                setAsRingtonePermission(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationMenuEnabled) {
              if (canWriteSettings()) {
                setAsRingtonePermission(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmMenuEnabled) {
              if (canWriteSettings()) {
                setAsRingtonePermission(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareMenuEnabled) {
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                  String text = formatNowPlaying(audioItem);
                  // When the formatted text is empty, the listening_to string is filled with the
                  // app name instead.
                  String shareText = text.length() == 0
                      ? getString(com.selratia.falah_masridi.R.string.listening_to, AppColors.getAppName(this, this.accentColor))
                      : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, com.selratia.falah_masridi.R.string.error_could_not_get_selected_item, 1).show();
                }
              } else {
                Toast.makeText(this, com.selratia.falah_masridi.R.string.error_no_playlist, 1).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              // Download and play. It builds a play intent for this track of this list with the
              // list id, the manager's preference prefix, the title when present and a pending
              // load intent for the saved JSON list. The intent is wrapped in a PendingIntent and
              // handed to the cache as the autoplay intent. Live streams and items that are not
              // downloadable fall through.
              case 11:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next(). Two
                    // getService calls with the same code and filter-equal intents return the same
                    // PendingIntent, and extras alone would not tell them apart.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio549636_PlaylistManager.getPrefsPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio549636_PlaylistManager.createLoadIntent(this, "Audio549636_playlist.json");
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                      // A bound cache takes the request directly. Otherwise the same data goes to
                      // AudioCacheService as a DOWNLOAD intent, which starts the service if
                      // needed.
                      if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    // Reached only when PendingIntent.getService returns null.
                    Toast.makeText(this, com.selratia.falah_masridi.R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                  }
                }
                break menuGroups;
              // Download only: the same route as above, without the autoplay intent.
              case 12:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.downloadFile(audioItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break menuGroups;
              // Cancelling needs a bound cache; without one the click is just consumed.
              case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break menuGroups;
              case 14:
              case 15:
                playTrack(itemId);
                break;
              // Pause and stop act only on the track this list holds as current, and only when the
              // service plays this list.
              case 16:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoResume(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break menuGroups;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoResume(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break menuGroups;
              // Rewind to start. For the current track of the playing list, the service seeks to 0
              // and the cache progress resets; for any other track only the cache progress resets,
              // which needs a bound cache. The rows redraw whenever either branch ran.
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                      this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    }
                    cacheUpdated = true;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    cacheUpdated = true;
                  }
                  if (cacheUpdated) {
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break menuGroups;
              // Deletes the download, through the bound cache or, when the cache is not bound,
              // with a DELETE intent to AudioCacheService.
              case 19:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.deleteCached(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break menuGroups;
              default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen in order: player bar, click listeners and list, saved state, the auto-play
   * extra, then the playlist from the manager or straight from resources, and finally the volume
   * stream, ad and colours.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.selratia.falah_masridi.R.string.Audio549636_activity_title);
    // setInflatedId(-1) is View.NO_ID, so the inflated bar keeps the id from its own layout.
    ViewStub stub = findViewById(com.selratia.falah_masridi.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.selratia.falah_masridi.R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(com.selratia.falah_masridi.R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(com.selratia.falah_masridi.R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(com.selratia.falah_masridi.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(com.selratia.falah_masridi.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(com.selratia.falah_masridi.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(com.selratia.falah_masridi.R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.trackList = findViewById(com.selratia.falah_masridi.R.id.recycler);
    this.trackList.setHasFixedSize(true);
    this.trackLayoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.trackLayoutManager);
    if (this.accentColor == -1) {
      this.accentColor = AppColors.getThemeColor(this);
    }
    boolean trackInfoPending;
    // Saved state brings back the track info fields and the title. A saved pending item sets
    // trackInfoPending even if no dialog was showing, which makes the later load use age 0.
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadStreamUri = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack picks a track to start once the service and the list are both ready.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // When the manager is not loading already, an expandable list is requested from it and
    // PLAYLIST_LOADED installs it later, while a plain list is built from the resource arrays and
    // installed at once. When the manager is loading, its coming broadcast supplies the list: a
    // fresh start only recomputes the flags, and a running expansion restarts the spinner.
    if (!Audio549636_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, com.selratia.falah_masridi.R.array.Audio549636_track_types,
          com.selratia.falah_masridi.R.array.Audio549636_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is one day; with track info shown or pending the age is 0 instead. For
        // example, a rotation during the track info wait passes 0.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio549636/playlist_992030_841869_549636";
        Playlist.PlaylistExpander tracks = expander.withResources(this, com.selratia.falah_masridi.R.array.Audio549636_track_files,
            com.selratia.falah_masridi.R.array.Audio549636_track_titles,
            com.selratia.falah_masridi.R.array.Audio549636_track_descriptions,
            com.selratia.falah_masridi.R.array.Audio549636_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        this.playlist = tracks.build();
        setupPlaylistAdapter();
      }
    } else {
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            com.selratia.falah_masridi.R.array.Audio549636_track_types,
            com.selratia.falah_masridi.R.array.Audio549636_track_files);
      }
      if (Audio549636_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.selratia.falah_masridi.R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 takes the theme colours until onToolbarSwatchReady passes a real one.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows track info in a freshly inflated view, and its OK and cancel both clear
   * showingTrackInfo, so a later state save does not reopen it. Dialog 3 is an indeterminate wait.
   * Cancelling it aborts the running task and removes the dialog, so the next showDialog(3) builds
   * and prepares it anew.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(com.selratia.falah_masridi.R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(com.selratia.falah_masridi.R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Audio549636.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio549636.this.showingTrackInfo = false;
              }
            }).create();
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(com.selratia.falah_masridi.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Audio549636.this.trackInfoTask != null) {
              Audio549636.this.trackInfoTask.cancel(true);
              Audio549636.this.trackInfoTask = null;
              Audio549636.this.trackInfoItem = null;
              Audio549636.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.selratia.falah_masridi.R.menu.audio_list_options_menu, menu);
    // Share is pinned as an action; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(com.selratia.falah_masridi.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(com.selratia.falah_masridi.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.selratia.falah_masridi.R.id.share);
    }
    // The refresh action is kept for expandable lists, and a spinner requested before the menu
    // existed starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(com.selratia.falah_masridi.R.id.refresh);
      if (this.progressActive) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(com.selratia.falah_masridi.R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.selratia.falah_masridi.R.id.contentAdLayout));
  }

  /**
   * Cancels any running lookup and drops the pending item and the service reference before the
   * screen goes.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu actions. The shuffle items report unhandled, so super also receives them after
   * the mode is set; the repeat items need a list.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case com.selratia.falah_masridi.R.id.goto_current_track:
        // Scrolls the list to the current track, if there is one.
        if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())
            && this.trackLayoutManager != null) {
          this.trackLayoutManager.scrollToPosition(this.playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, com.selratia.falah_masridi.R.string.no_current_track, 1).show();
        }
        handled = true;
        break;
      case com.selratia.falah_masridi.R.id.refresh:
        // The scroll position is saved before expanding, so setupPlaylistAdapter can restore it
        // when the new list arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case com.selratia.falah_masridi.R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.selratia.falah_masridi.R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.selratia.falah_masridi.R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Share prefers the service's now-playing text while the service is prepared, adding the
      // current uri for web links. Otherwise it formats the list's current item, and with neither
      // it shares listening_to with the app name.
      case com.selratia.falah_masridi.R.id.share: {
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(com.selratia.falah_masridi.R.string.no_track))) {
            text = getString(com.selratia.falah_masridi.R.string.listening_to, nowPlaying);
          }
          AudioItem current = this.audioService.getCurrentItem();
          if (current != null && current.isWebLink()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = formatNowPlaying(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(com.selratia.falah_masridi.R.string.listening_to, AppColors.getAppName(this, this.accentColor))
            : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case com.selratia.falah_masridi.R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case com.selratia.falah_masridi.R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case com.selratia.falah_masridi.R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the scroll position, player state and current index each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the track info fields, or starts the lookup for dialog 3. Managed dialogs
   * restored after recreation also pass through here, which is how a saved trackInfoItem restarts
   * its lookup.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.title_text);
        if (titleView != null) {
          // A missing or empty title shows track_has_no_title.
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
              : getString(com.selratia.falah_masridi.R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.artist_text);
        // Each of the artist, album, year, shoutcast and description rows has a heading, a divider
        // line and a text. All three show, with the text, when it is non-empty; otherwise all
        // three are set to GONE.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is applied by a post, so it runs after the dialog lays out its
            // text. It is applied only when the description row shows.
            final ScrollView scrollView = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio549636.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (dialogId == 3) {
      // Starts the lookup for the pending item by kind: stats for a live stream, tags from an
      // opened asset descriptor, or tags read by uri. The task is kept in trackInfoTask so that
      // cancelling the wait or destroying the screen can stop it.
      final AudioItem pending = this.trackInfoItem;
      if (pending != null) {
        // Live streams fetch listener stats unless the url failed before, in which case empty
        // stats are shown.
        if (pending.type.isLiveStream()) {
          // A stream that failed before skips the fetch and shows empty stats; a new one hands the
          // task a listener built around this screen and the item.
          if (isNewStreamUri(pending.uri)) {
            this.trackInfoItem = pending;
            StreamInfoTask streamTask = new StreamInfoTask(new Audio549636_StreamTrackListener(this, pending));
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{pending.uri});
            return;
          }
          showTrackInfo(pending, TrackInfo2.empty());
          return;
        }
        this.trackInfoItem = pending;
        // Non-stream items show the tags read from the file with the item's title and description.
        TrackInfoCallback fileListener = new Audio549636_TrackInfoCallback(this, pending);
        if (pending.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try {
            String url = pending.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // A non-empty playlist folder prefixes the asset path: folder "music" with uri "a.mp3"
            // opens "music/a.mp3". Otherwise the uri itself is the path.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio549636_ShowTrackInfoRunnable(this, pending));
            }
            return;
          }
        }
        FileInfoTask remoteTask = new FileInfoTask(fileListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{pending.uri});
        return;
      }
      // With no pending item, for example after a restore where none was saved, the progress
      // dialog is closed with the error toast.
      if (this.handler != null) {
        this.handler.post(new Audio549636_ShowTrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(com.selratia.falah_masridi.R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? com.selratia.falah_masridi.R.id.shuffle_mode_off : com.selratia.falah_masridi.R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(com.selratia.falah_masridi.R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int itemId = com.selratia.falah_masridi.R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            itemId = com.selratia.falah_masridi.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = com.selratia.falah_masridi.R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the pending types 1 to 3, and 0 is PERMISSION_GRANTED; on a grant, type 3
   * becomes alarm type 4 for setAsRingtone. The pending request is cleared for every code,
   * including those handed to super, so a denial simply drops it.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return from a stopped state, an expandable list re-syncs with the manager's last recorded
   * status. EXPANDED triggers a new expansion, SAVED a load that accepts up to one day of age, and
   * any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio549636_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores, under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadStreamUri);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is taken from the live dialog only while it shows; otherwise the key is
    // left out and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(com.selratia.falah_masridi.R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services unless a bind is already done or pending, and registers the four local
   * receivers, each only when it is not registered yet, so repeated starts do not duplicate them.
   * It then refreshes the player bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START intent with flag 1, Context.BIND_AUTO_CREATE, creates the service if needed;
    // onServiceConnected continues the setup.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, 1);
    }
    if (!this.cacheBound && !this.cacheBinding) {
      this.cacheBinding = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
      filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
      filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
      filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
      filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Runs before any new binding completes; onServiceConnected refreshes again once the service
    // is there.
    refreshPlayerUi();
  }

  /**
   * Undoes onStart. It saves an expandable list unless the manager is saving or expanding, cancels
   * the cache sync task, unbinds both services even when a bind is still pending, unregisters
   * every receiver and drops the cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio549636_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound || this.cacheBinding) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Stops the blinker; onServiceConnected starts it again after the rebind in onStart.
    stopTitleBlink();
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 leaves the player bar background alone; the text colour goes to
   * applyToolbarColors, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout layout = findViewById(com.selratia.falah_masridi.R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(com.selratia.falah_masridi.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Installs lists sent by the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take
   * getLastPlaylist with the modes from preferences, sync it into the service, rebuild the adapter
   * and refresh the icons. LOADED then saves the list and refreshes the player bar, while EXPANDED
   * stops the spinner. PLAYLIST_NOT_LOADED falls back to expanding the resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Decided before the swap, against the old list. It stays true only when a service exists
      // and holds either no list or one that matches, and then the service receives the new list
      // as well.
      boolean updateService = true;
      if ("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (Audio549636.this.audioService == null || Audio549636.this.audioService.getPlaylist() != null
            && !Audio549636.this.audioService.getPlaylist().matches(Audio549636.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio549636.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio549636.this.getShuffleMode();
        Playlist loaded = Audio549636_PlaylistManager.getLastPlaylist();
        if (loaded != null) {
          Audio549636.this.playlist = loaded;
          Audio549636.this.playlist.repeatMode = repeatMode;
          Audio549636.this.playlist.shuffleMode = shuffleMode;
          // this.playlist is already the loaded list here, so inside syncServicePlaylist both
          // comparisons are against the new list.
          Audio549636.this.syncServicePlaylist(Audio549636.this.playlist);
          Audio549636.this.setupPlaylistAdapter();
          Audio549636.this.updateModeIcons();
          // The loaded list goes straight back to the manager for saving, with the modes just
          // applied.
          Audio549636.this.savePlaylist();
          if (updateService) {
            Audio549636.this.audioService.setPlaylist(Audio549636.this.playlist);
            Audio549636.this.audioService.startIndex = 0;
          }
          Audio549636.this.refreshPlayerUi();
          if (Audio549636.this.audioService != null && Audio549636.this.isPlayingCurrentPlaylist()
              && Audio549636.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio549636.this.blinkCurrentTime();
          }
        }
        return;
      }
      if ("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio549636.this.expandPlaylist();
        return;
      }
      if ("com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio549636.this.audioService == null || Audio549636.this.audioService.getPlaylist() != null
            && !Audio549636.this.audioService.getPlaylist().matches(Audio549636.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio549636.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio549636.this.getShuffleMode();
        Playlist loaded = Audio549636_PlaylistManager.getLastPlaylist();
        if (loaded != null) {
          Audio549636.this.playlist = loaded;
          Audio549636.this.playlist.repeatMode = repeatMode;
          Audio549636.this.playlist.shuffleMode = shuffleMode;
          Audio549636.this.syncServicePlaylist(Audio549636.this.playlist);
          Audio549636.this.setupPlaylistAdapter();
          Audio549636.this.updateModeIcons();
          if (updateService) {
            Audio549636.this.audioService.setPlaylist(Audio549636.this.playlist);
            Audio549636.this.audioService.startIndex = 0;
          }
        }
        Audio549636.this.stopRefreshAnimation();
        return;
      }
      // Only ERROR with an ERROR_EXPANDING status changes anything, by stopping the spinner; save
      // and load errors and PLAYLIST_SAVED are ignored. A status that names no PlaylistStatus
      // constant makes valueOf throw.
      if (!"com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.selratia.falah_masridi.Audio549636.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio549636.this.stopRefreshAnimation();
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
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors player broadcasts in the player bar and the list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service plays another list, so another screen's
      // playback never touches this bar.
      if (!Audio549636.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
        intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
        // STATE must name a PlaybackState constant, and a missing extra makes valueOf throw.
        // Preparing clears the progress and shows pause. Stopped resets the bar and blanks the
        // title unless it shows no_track. Playing rebuilds the bar, and Paused shows play and
        // starts the blink.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (Audio549636.this.audioService != null) {
              Audio549636.this.setTrackTitle(Audio549636.this.audioService.getNowPlayingText());
            }
            Audio549636.this.updatePlayPauseButtons(true);
            Audio549636.this.stopTitleBlink();
            if (Audio549636.this.seekBar != null) {
              Audio549636.this.seekBar.setProgress(0);
            }
            Audio549636.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audio549636.this.resetProgress();
            Audio549636.this.updatePlayPauseButtons(false);
            Audio549636.this.stopTitleBlink();
            if (Audio549636.this.statusText != null
                && !Audio549636.this.statusText.equals(Audio549636.this.getString(com.selratia.falah_masridi.R.string.no_track))) {
              Audio549636.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio549636.this.refreshPlayerUi();
            Audio549636.this.updatePlayPauseButtons(true);
            Audio549636.this.stopTitleBlink();
            break;
          case Paused:
            Audio549636.this.updatePlayPauseButtons(false);
            Audio549636.this.blinkCurrentTime();
            break;
          default:
            break;
        }
        // The rows redraw after every state change, including states that no case handles.
        RecyclerView.Adapter adapter = Audio549636.this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio549636.this.seekBar != null) {
          int position = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
          Audio549636.this.seekBar.setProgress(position);
          Audio549636.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      // Empty text shows no_track. Non-empty text is blanked while the service is stopped and the
      // title shows something other than no_track: stopped, with title "X" and new text "Y",
      // leaves the title empty.
      if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (Audio549636.this.audioService != null
              && Audio549636.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio549636.this.statusText != null
              && !Audio549636.this.statusText.equals(Audio549636.this.getString(com.selratia.falah_masridi.R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio549636.this.getString(com.selratia.falah_masridi.R.string.no_track);
        }
        Audio549636.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED changes nothing here; ERROR puts its message in the title when one is given.
      if (!"com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)
          && "com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio549636.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache service's per-item states with the files on disk and the current player state
  final class CacheSyncTask extends AsyncTask {
    Audio549636 activity;

    /**
     * Reads the activity's list and services directly from a background thread and reports whether
     * any cache state changed. Without a player service only the file checks run; with one, the
     * playback states are also brought in line with what the service is doing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageReady = NetworkState.isCacheAllowed();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        // For each item the cache knows, a cached flag without a file on usable storage is
        // cleared. A DOWNLOADED item is marked cached or reset to NONE depending on its file. A
        // QUEUED item restarts its download when downloads are allowed. PLAYING or STREAMING on
        // anything but the service's current item becomes STOPPED.
        if (audioService != null) {
          boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.markCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.markCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item then gets STREAMING, PLAYING or PAUSED whether or not
              // the cache knew it; a stopped service leaves it as it is.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState status;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    status = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    status = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  status = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, status);
                changed = true;
              }
            }
          }
        } else {
          // With no player service, only the file checks apply and playback states stay as they
          // are.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.markCached(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.markCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The flag decides in onPostExecute whether the rows redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws only when the task was not cancelled, something changed and the list view exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
