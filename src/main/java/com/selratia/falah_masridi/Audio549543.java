/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService as start intents. onStart binds the player and cache services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them, so audioService and
 * cacheService are only meant to be used between those two calls. Broadcasts from the player, the
 * playlist manager and the cache service update the controls, the list adapter and the track
 * title. Shuffle and repeat choices are stored in shared preferences and reapplied to each
 * playlist that is loaded.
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

public class Audio549543 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether a parent activity
     * with the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the last toolbar swatch. onToolbarSwatchReady paints it onto the
     * music controls container.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title needs
     * replacing.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected only clears
     * serviceBound, so every use here null-checks this field first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * cacheBound becomes true on connection and cacheStarting when onStart asks for the bind.
     * onStop unbinds if either is set, then clears both so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache sync task started on each cache connection. onStop cancels it so its results are not
     * applied after the screen stops.
     */
    private CacheUpdateTask pendingCacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and replayed
     * in onPrepareDialog after layout; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 shows. setTrackInfoFields fills them,
     * onPrepareDialog hides any section whose string is null or empty, and they survive recreation
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to start the fetch, and it is saved as "GettingTrackInfo" so a recreated screen resumes the
     * fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch. Cancelling dialog 3 or destroying the screen calls cancel(true) on it
     * and drops the reference.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Source compared by isNewTrackInfo. A live stream whose uri equals this value is shown with
     * empty stream info instead of being fetched again. It round-trips through the bundle key
     * "LastBad7Html".
     */
    volatile String lastTrackInfoSource;
    /**
     * True when the track resources must be expanded by the playlist manager service rather than
     * built in place. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are present. onCreate
     * sets it to false; onServiceConnected and refreshPlaylistAdapter clear it after use.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run. When startRefreshProgress is called before the
     * menu exists, the flag stays true and onCreateOptionsMenu starts the spinner once the item is
     * found.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the refresh menu item is kept. onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both of the dialog's dismiss paths
     * clear it, and onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the colour as unresolved; onCreate fills it from the theme on first use. It is also
     * the colour argument to AppColors.getAppName in the share fallback text.
     */
    int defaultColor = -1;
    /**
     * Pending sound request code (1, 2 or 3) and the track position it applies to; -1 in either
     * means nothing is pending. They must outlive the write-settings screen and the permission
     * prompt, and are cleared on every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    /**
     * Re-read from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a quick run of messages replaces the text shown instead
     * of queuing toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints for active and inactive icons. applyToolbarTheme replaces both from the
     * toolbar theme or the swatch colour.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceStarting marks a bind request in flight, serviceBound a live connection. onStart
     * checks both to avoid binding twice, and playTrack binds only when no connection is up.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that decide which context and options menu entries appear. The context item handler
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink. Each tick applies the current phase and then flips it, so
     * the label alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that builds the activity. Results from background
     * info fetches are posted through it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once, when the service connects or the playlist arrives, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection. On connect it settles which Playlist instance the screen and the
     * service share, then runs any pending auto-play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceReference; the code below null-checks
            // the result before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, buttons and title show the service's
            // state before the playlists are reconciled.
            updatePlaybackControls();
            // onStop stops the blink, so a player paused on this playlist gets it restarted after
            // each rebind.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service already holds a non-empty list that matches ours, the screen adopts
            // the service's instance so the current index and player state are shared. When the
            // service has no list, it gets ours. A non-empty list that does not match is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over the generic request for
                // track 0. Both flags are cleared so the auto-play happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences once the service is
            // reachable.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cache service connection. It points the service at its data files and then starts a
            // background pass that reconciles cached entries with this playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchFile receives the shared cache file name before mergeAndDelete receives this
            // screen's own file name; keep the calls in this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio549543_cache.dat");

            // Sync the cache state to the playlist state
            pendingCacheTask = new CacheUpdateTask();
            // activity must be set before execute, because onPreExecute reads the playlist and the
            // player service through it.
            pendingCacheTask.activity = Audio549543.this;
            pendingCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the current phase before flipping blinkVisible, so two ticks
                // give one hidden and one visible interval.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling tick that moves the seek bar and time label once a second. It re-posts
     * itself only while the service reports playing, so a pause or stop ends the loop and
     * updatePlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00" rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item. The title gets a bracketed suffix of artist,
     * album and year in that order, skipping empty parts: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)"; only album "B" gives "Song (B)". Web links append a space and the
     * uri. Without a title the uri alone is used, and a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text, even when empty, is wrapped in the listening_to resource string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as a sound; write-settings access has already been checked.
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the ringtone, notification and alarm
     * types of getSoundTypeName. The pending pair is stored first so the permission callback knows
     * which track to use.
     */
    private void requestStoragePermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionAction = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage writing is allowed, so a
        // non-zero result means the permission is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, a dialog explains the request. OK (which == -1, the
                // positive button) asks the system with the stored request code; Cancel (-2) and
                // dismissal clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio549543.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears at once; its answer arrives in
            // onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Permission already granted: the sound is set now and the pending pair is cleared.
        switch (request) {
            case 1:
                setAudioAsSound(position, 1);
                break;
            case 2:
                setAudioAsSound(position, 2);
                break;
            case 3:
                setAudioAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is younger than
     * maxAgeMillis. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts; on
     * not-loaded it expands from resources instead.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.selratia.falah_masridi.Audio549543.PlaylistManager.action.LOAD",
                null, this, Audio549543_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549543_playlist.json");
        loadIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog strings from an item and optional stream info. Artist, album and year are
     * always emptied, so onPrepareDialog hides those sections. The description always comes from
     * the item.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Stream info counts only when it is non-null and is not the TrackInfo2.empty() instance,
        // compared by reference.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String delimiter = System.getProperty("line.separator");
            // A non-empty song title from the stream goes after the item title, separated by two
            // line separators.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + delimiter + delimiter + trackInfo.getSongTitle() : item.title;
            // Five lines in one block: online or offline by status (non-zero means online),
            // current and unique listeners, peak, maximum and bitrate, joined with the platform
            // line separator.
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + delimiter
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                    + delimiter
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                    + delimiter
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
                    + delimiter
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when an info fetch ends, possibly off the UI thread, so the dialog work is posted to
     * the handler. The pending task and track are cleared at once so a later cancel does nothing.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTrackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the fields are set and dialog 2 is
                    // shown, because showDialog runs onPrepareDialog, which reads those fields.
                    removeDialog(3);
                    setTrackInfoFields(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button. SHUFFLE only changes the tint to the active colour; the other
     * modes also reset the drawable and use the inactive tint.
     */
    private void refreshShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon, stores the mode under "PLAYLIST_MODE" and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist localList;
        if (audioService != null) {
            localList = audioService.getPlaylist();
        } else {
            localList = null;
        }
        if (localList != null) {
            localList.shuffleMode = shuffleMode;
            // The service list is shuffled only when it does not already share our order, so after
            // our own shuffle above the two lists are not reordered apart from each other.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !localList.hasSameOrder(playlist))) {
                localList.shuffle();
            }
        }
        refreshShuffleIcon(shuffleMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored; getShuffleMode reads it back with valueOf. commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the repeat icon: OFF uses the inactive tint, ONE_TRACK uses the repeat-one drawable,
     * and ALL_TRACKS ends with the active tint set by the last setColorFilter call.
     */
    private void refreshRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to this playlist, redraws the icon, stores the mode
     * under "REPEAT_MODE" and optionally shows a toast. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        refreshRepeatIcon(repeatMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Yes/no dialog. OK and Cancel share one click listener, which tells them apart by which (-1
     * positive, -2 negative); back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running on this playlist; in every other case
     * the play button shows instead. The buttons are looked up lazily because onStop and onCreate
     * reset or set them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound, the name is null or empty, or no file exists at
     * the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null source that differs from lastTrackInfoSource; while that field is null,
     * any non-null source counts as new.
     */
    private boolean isNewTrackInfo(String source) {
        return source != null && !source.equals(lastTrackInfoSource);
    }

    /**
     * First step for setting a sound when the app may not change system settings. OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult then
     * continues with requestStoragePermission using the stored pending pair.
     */
    private void requestWriteSettingsPermission(int mediaType, int position) {
        pendingPermissionRequest = mediaType;
        pendingPermissionAction = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // Playlist.prepare() runs before the lists are compared.
                Playlist.prepare();
                // When the service's list equals the current playlist, the index is not
                // reconciled. Otherwise the new list must match the service's list, or nothing is
                // handed over.
                if (!currentList.isEqualTo((Object) playlist)) {
                    if (!currentList.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index only if the item there is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: the service plays an item
                    // that sits at index 5 in the new list, so the new list's current index
                    // becomes 5.
                    int currentTrack = currentList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Only a valid index is applied; -1 from a failed lookup leaves the new list's
                    // own index alone.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast for a non-empty message, creating the shared Toast on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves active and inactive icon colours and applies them to the controls. -1 means derive
     * the active colour from the toolbar theme's foreground; if that theme attribute is 0, the
     * previous active colour stays. The inactive colour is derived from the active one, or equals
     * it when there is no theme.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                primaryIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            primaryIconColor = iconColor;
        }
        secondaryIconColor = primaryIconColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseTheme), primaryIconColor);
        }
        // Playback buttons, title and times use the active colour; the shuffle and repeat
        // indicators start with the inactive one until their refresh methods retint them.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at the given position with sound type 1, 2 or 4. It
     * refuses with a toast, in this order, when external storage is not mounted, there is no
     * playlist, the index gives no item, the item is a live stream, or a ringtone is asked for on
     * a device without telephony.
     */
    private void setAudioAsSound(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(track)) {
                    selectedItem = playlist.getItem(track);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    soundIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    soundIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(soundIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String runTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(runTimeText);
        }
    }

    /**
     * Makes a track current, hands the playlist to the service and sends a play intent with the
     * track index. Nothing is sent unless the adapter has an item at the index and the service is
     * connected; the index is still set on the playlist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // With no live connection, the same intent is used to bind, and the connection
            // callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1 to the ringtone name, 2 to the notification sound and 4 to the alarm
     * sound; any other code throws IllegalArgumentException. Callers here pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int typeCode) {
        int resourceId;
        if (typeCode != 4) {
            switch (typeCode) {
                case 1:
                    resourceId = R.string.ringtone;
                    break;
                case 2:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + typeCode);
            }
        } else {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    /**
     * Stores the text as statusText before touching the view, so it is saved and compared even
     * when the title view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A placeholder playlist with the stored shuffle and repeat modes is handed over
     * through setLoadedPlaylist before the intent is sent. The refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.selratia.falah_masridi.Audio549543.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio549543_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio549543/playlist_992030_841869_549543";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio549543_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549543_track_files);
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549543_track_titles);
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549543_track_descriptions);
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549543_track_types);
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                "Audio549543_playlist.json");
        expandIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and runs any pending
     * auto-play. The adapter is created on first call and only given the new playlist afterwards.
     */
    private void refreshPlaylistAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549543));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // "listIndex" is the first fully visible row saved by savePlaybackState, 0 if none was
            // saved.
            int scrollPosition = settings.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !playingThisList): a stopped player, or
                // one paused on another playlist, is started; a player paused on this list or
                // playing anything is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is reset even when the player was not started, so it is tried
                // once; needsAutoPlay is cleared on both paths below.
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * All repeat and shuffle choices live in this named private preferences file, separate from
     * the per-activity preferences used for scroll and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. The playlist and then the service are asked only
     * when the preferences are unavailable, and OFF is the last fallback. valueOf needs the stored
     * text to be an exact enum name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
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
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default, falling back to the playlist, then the
     * service, only when the preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible (-1),
     * plus the playlist's player state and current track. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist is loaded and the service's list matches
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony manager counts as having telephony; otherwise phone type 0
     * (PHONE_TYPE_NONE) means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshProgressActive
     * stays true and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressActive = pending;
    }

    /**
     * Puts the seek bar and current time back to zero, looking the seek bar up if onStop cleared
     * it.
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
     * Collapses the refresh spinner if the menu item exists and clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it.
     */
    private void updatePlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; any other case takes
            // the reset branch below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is set, or the status is the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seek changes from the user are forwarded to the service only while it plays this
                // playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset path: disabled seek bar, zero times, no_track title, no blinking, and a list
            // refresh so row markers drop.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeAndStopBlink();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then asks it to save to
     * the JSON file read by loadPlaylistFromService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selratia.falah_masridi.Audio549543.PlaylistManager.action.SAVE",
                null, this, Audio549543_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME",
                "Audio549543_playlist.json");
        Audio549543_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time label visible so a pause does not end with it hidden.
     * Nothing happens while the label has not been looked up.
     */
    private void showTimeAndStopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshModeIndicators() {
        refreshShuffleIcon(getShuffleMode());
        refreshRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the track position; onContextItemSelected decodes
     * both. The track info entry (group 6) appears only when the row has an item, and the ringtone
     * entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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
            // The download items, handled in onContextItemSelected(), are offered for tracks that
            // can be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the cache service holds the track.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (cacheService != null && cacheService.canCancelDownload(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheService != null && cacheService.containsItem(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, the flow
     * continues to the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop do nothing while the service is not
     * connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts the current track, or track 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise they just move this playlist's cursor and refresh the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles the context menu built in onCreateItemContextMenu. Item id -1 falls through to the
     * superclass; group 6 opens the progress dialog for the track info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                // Inside the nested switch, break menuGroups leaves both switches and returns true
                // at the end; a plain break leaves only the inner switch and reaches the analytics
                // calls before returning true.
                menuGroups:
                switch (groupId) {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings
                    // access is checked first; the storage permission step follows, either
                    // directly or after the settings screen returns.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share builds the track's text and opens a plain-text send chooser, falling
                    // back to the app name when the text is empty.
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppColors.getAppName(this, defaultColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // A fresh request code gives each download its own
                                        // PendingIntent; with a reused code and an equal intent,
                                        // the system would return the earlier PendingIntent.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        // The play intent names the track, playlist id, manager
                                        // prefix and title, and carries a PendingIntent that loads
                                        // this screen's playlist file.
                                        Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio549543_PlaylistManager.getPackagePrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio549543_PlaylistManager.createLoadIntent(this,
                                                "Audio549543_playlist.json");
                                        playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With a bound cache service the download is queued
                                            // directly with the play intent attached; otherwise a
                                            // DOWNLOAD intent asks AudioCacheService to start with
                                            // the same autoplay data.
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                // Plain download: no autoplay intent is attached.
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // list the service is playing.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Resets a track's progress. The current playing track is also
                                // sought to 0; any other track only has its stored progress reset,
                                // and that needs a bound cache service.
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent when the service is not bound.
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", selected.uri);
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
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // pendingTrack must be set before showDialog(3), since onPrepareDialog reads
                    // it to start the fetch.
                    pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and the list, restores saved state, and then either starts a playlist load
     * through the manager service or builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549543_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The music controls layout is inflated into the stub; when inflation yields nothing,
            // the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (defaultColor == -1) {
            defaultColor = AppColors.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. A saved pending track counts as
        // restoring track info, even if the dialog was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoSource = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            // Stores the track to play once the service and playlist are ready.
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When the manager is not already working, expandable playlists are loaded from the saved
        // file, accepting one that is up to a day old (86,400,000 ms = 24 × 60 × 60 × 1000), or
        // only a fresh one (0) while track info is being restored. Other playlists are built from
        // resources and shown at once.
        if (!Audio549543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549543_track_types, R.array.Audio549543_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander itemsExpander = new Playlist.PlaylistExpander(this);
                itemsExpander.path = "Audio549543/playlist_992030_841869_549543";
                Playlist.PlaylistExpander tracksExpander = itemsExpander.withResources(this,
                        R.array.Audio549543_track_files, R.array.Audio549543_track_titles,
                        R.array.Audio549543_track_descriptions, R.array.Audio549543_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already loading or expanding, fresh starts recompute the
            // expandable flags (a saved state already restored them) and show the spinner if it is
            // expanding.
            if (savedInstanceState == null) {
                // Chained assignment: the same result goes to playlistExpandable and
                // needRefreshAction.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549543_track_types, R.array.Audio549543_track_files);
            }
            if (Audio549543_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the active icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track details; the inflated view is kept in trackInfoView for onPrepareDialog
     * and the scroll save. Dialog 3 is the progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch and clears
                        // the pending state; without a task, cancelling changes nothing here.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * Inflates the options menu. The share item is kept as an always-shown icon or removed, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is known.
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch with interruption and drops the service reference, so later callbacks
     * see no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; returning false passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int id = menuItem.getItemId();
        if (id == R.id.goto_current_track) {
            // Scrolls the list to the current track, if there is one.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && mLayoutManager != null) {
                mLayoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            // Refresh first saves scroll and player state, then rebuilds the playlist from
            // resources.
            savePlaybackState();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text (skipped when it is the no_track
            // text) plus the uri of a web link. Without a prepared service it is built from the
            // playlist's current item. Empty text falls back to the app name.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebLink()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = shareText.length() == 0
                    ? getString(R.string.listening_to, AppColors.getAppName(this, defaultColor)) : shareText;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(shareIntent);
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle submenu items set the mode and still return false, so the superclass
            // also sees the selection.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream info, description) is shown with its
     * text or hidden with its heading and line when the text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the pending item: stream info for a live stream
            // with a new source, tag reading from the app's assets for an asset, and tag reading
            // from the uri otherwise.
            final AudioItem requested = pendingTrack;
            if (requested != null) {
                if (requested.type.isLiveStream()) {
                    if (isNewTrackInfo(requested.uri)) {
                        pendingTrack = requested;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoResultListener(this, requested));
                        pendingTrackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requested.uri});
                        return;
                    }
                    // A live stream matching lastTrackInfoSource is shown at once with empty
                    // stream info.
                    showTrackInfo(requested, TrackInfo2.empty());
                    return;
                }
                pendingTrack = requested;
                TrackInfoCallback tagListener = new TrackInfoCallbackListener(this, requested);
                if (requested.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTrackInfoTask = assetTask;
                    try {
                        String uri = requested.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is prefixed with the playlist folder when it is set and
                        // non-empty: folder "music" and uri "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingTrack = null;
                        // On an open failure the pending state is dropped and the progress dialog
                        // is swapped for the info dialog with the item's own title and
                        // description. The swap is posted, not run directly, because this is
                        // still inside onPrepareDialog.
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, requested));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(tagListener);
                pendingTrackInfoTask = urlTask;
                urlTask.execute(new String[]{requested.uri});
                return;
            }
            // With no pending track, such as after a restore once the fetch had ended, the
            // progress dialog is dismissed on the next loop pass, with the error toast.
            if (handler != null) {
                handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown; OFF is the default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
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
                MenuItem repeatItem = repeatSubmenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant (grantResults[0] == 0, PERMISSION_GRANTED) sets the sound for the stored track. An
     * empty result, as when the prompt is interrupted, does nothing. The pending pair is cleared
     * for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Coming back from a stop reloads expandable playlists: an EXPANDED status expands again, and
     * a SAVED status loads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio549543_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(86400000L);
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

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate. The dialog scroll offset is captured only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastTrackInfoSource);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and player type 0, and binds the cache service,
     * each at most once until onStop resets the flags. The controls are refreshed at the end,
     * after the receivers are registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.selratia.falah_masridi.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered once per start and unregistered in onStop(). The null
        // checks keep the register and unregister calls paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio549543_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }
        // Unbinding happens when a bind has completed or is still pending. Both flags are reset so
        // the next onStart() binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The blinker stops here; onServiceConnected starts it again after the rebind in onStart().
        showTimeAndStopBlink();
        // Cached views are cleared so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' colour alone; the icon colour is always applied,
     * with -1 meaning theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeps the stored modes and is synced to the service and list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service gets the new list only if
                // it has no list or its list matches the old playlist, so a service playing
                // another screen's list is not disturbed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549543_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();
                    // Only a loaded playlist is saved again and refreshes the controls and blink;
                    // an expanded one was already saved by the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // A missing or stale saved file leads to expansion from resources.
            if ("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
                return;
            }
            if ("com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549543_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Among error statuses, only ERROR_EXPANDING ends the refresh spinner.
            if (!"com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.falah_masridi.Audio549543.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status, downloaded, deleted and error
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a zero position under the new title.
                    // Stopped resets the seek bar and blanks the title unless it already reads
                    // no_track. Playing runs a full refresh. Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeAndStopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so their playback markers follow the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek broadcasts move the bar only while a seek bar is cached.
            if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                return;
            }
            // Empty text shows no_track. New text that arrives while the player is stopped and a
            // real title is shown becomes blank instead.
            if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                if (newTitle != null && newTitle.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
                return;
            }
            // Error broadcasts put the error message in the title slot.
            if (!"com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the cache service and checks files through
         * it.
         */
        Audio549543 activity;
        private Playlist playlistSnapshot;
        private AudioService serviceSnapshot;

        /**
         * Runs on the UI thread before the background work, so the playlist and service are read
         * once and the loop uses these snapshots.
         */
        @Override
        protected final void onPreExecute() {
            playlistSnapshot = activity.playlist;
            serviceSnapshot = activity.audioService;
        }

        /**
         * Reconciles each cache entry: a cached flag is kept only if caching is allowed and the
         * file exists, and a DOWNLOADED entry becomes cached or goes back to NONE. With a service,
         * queued downloads restart when downloading is allowed, stale PLAYING or STREAMING entries
         * become STOPPED, and the current item takes the service's state. The loop stops early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = playlistSnapshot;
            AudioService localService = serviceSnapshot;
            boolean itemChanged = false;
            if (localPlaylist != null && activity.cacheService != null) {
                boolean cachingAvailable = NetworkState.isCacheAllowed();
                boolean downloadingAvailable = NetworkState.isDownloadAllowed();
                if (localService != null) {
                    boolean playingThisList = localPlaylist.matches(localService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no row counts as current.
                    AudioItem currentItem = playingThisList ? localService.getCurrentItem() : AudioItem.empty();
                    int totalItems = localPlaylist.size();
                    itemChanged = false;
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (!(cachingAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.markCached(audioUri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markCached(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadingAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it keeps its entry.
                            // Example: item 2 playing from cache becomes PLAYING and the list is
                            // refreshed.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (localService.isPlaying()) {
                                    if (localService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!localService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(audioUri, newState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled;
                    // playback states are left as they are.
                    int totalItems = localPlaylist.size();
                    itemChanged = false;
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (cachingAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markCached(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.markCached(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
