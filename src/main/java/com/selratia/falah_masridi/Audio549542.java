/*
 * Shows one audio playlist as a list with player controls and drives playback by sending action
 * intents to AudioService, while a bound connection reads its state and position and shares the
 * Playlist object. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers; onStop saves an expandable playlist, unbinds both and unregisters the
 * receivers. The playlist is either built at once from resource arrays or requested from
 * Audio549542_PlaylistManager, whose results come back as broadcasts and reach the service through
 * adoptPlaylist. Shuffle and repeat modes persist in shared preferences, and a per-row context
 * menu sets system sounds after permission checks, shows track info, shares and manages cache
 * downloads.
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

public class Audio549542 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;

    // Services
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both, so one start/stop cycle sends at most one bind from
     * onStart.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled in by cacheConnection once the cache service binds and left null before that, so
     * every use checks it and falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    // Set as soon as a cache-service bind is sent, until onStop unbinds.
    private boolean cacheBindRequested;
    private PendingTask cacheServiceHolder;
    /**
     * Started from cacheConnection after binding; onStop cancels it and drops the reference so a
     * later start begins a fresh sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list this screen shows. It stays null until onCreate builds it or a PlaylistManager
     * broadcast delivers one, and playerConnection may replace it with the service's own matching
     * list so both refer to one object.
     */
    private Playlist playlist;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null, so a receiver is registered at most once per
     * start.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * All four receivers go through this manager, so they only hear broadcasts sent in this
     * process with LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * nothing in this class changes them from true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet read; onCreate fills it from AppColors, and the share actions pass it to
     * AppColors.getAppName for the fallback text.
     */
    int accentColor = -1;

    // Permissions
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the playlist position; -1 in either means nothing is pending. Both
     * are set before a permission prompt and reset once the prompt is answered or cancelled.
     */
    private int pendingRequestType = -1;

    // =============================================================================
    // Track info
    // =============================================================================

    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * redrawn.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated anew each time dialog 2 is created; kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved under
     * "GettingTrackInfo" so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI for which isNewStreamUri returns false, so no stream info query is sent for it;
     * saved and restored with the instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK button and cancel listener clear
     * it, and onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;

    // Player Instances
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * titleView is looked up lazily by setTrackTitle and set to null in onStop and playTrack so
     * the next call finds it again. statusText keeps the last title text even when no view exists,
     * and is saved across recreation.
     */
    private TextView titleView;
    private String statusText;

    // UI controls
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; also the view that BlinkTimer hides and shows while
     * paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * updatePlayPauseButtons shows exactly one of these two when both exist: pause while this
     * playlist plays, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;

    /**
     * The playlist adapter is attached lazily by refreshPlaylistView; many callers check
     * getAdapter for null because of that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist management
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none; it and
     * autoPlayPending are consumed by refreshPlaylistView or playerConnection, whichever sees both
     * a playlist and a service first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Background color of the controls bar, set from the container swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Tint colors, set by applyToolbarTheme
    private int activeIconColor = -536870913; // tint color for play/pause, prev/next, times and title
    /**
     * Both start with the same packed color int; applyToolbarTheme replaces activeIconColor when a
     * swatch or toolbar theme is available, and derives inactiveIconColor from it.
     */
    private int inactiveIconColor = -536870913; // tint color for shuffle/repeat when they are not set

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * progressRunning records that the busy indicator was asked for before the refresh menu item
     * existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;

    // Display rotation when the activity was created
    private int rotation = -1;

    // Handler to post Runnable
    private final Handler handler = new Handler();

    // Blinking display
    private boolean titleVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; titleVisible is the
     * state applied on the next tick. Nothing happens while the view has not been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Save the "retain custom data" status
    private boolean retainingInstance;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which always follows onCreate, registers the receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549542_activity_title);

        // Replaces the stub with the controls layout; setInflatedId(-1) leaves the inflated root
        // with the id from its own layout, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; each one present sends its clicks to
        // onClick, which tells them apart by view id.
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset value, so a color already set on the field is kept.
        if (accentColor == -1) {
            accentColor = AppColors.getThemeColor(this);
        }

        // True when a track info fetch was in progress at save time; it forces the playlist load
        // below to use a max age of 0.
        boolean gettingTrackInfo = false;
        // Restores the keys written in onSaveInstanceState; on a fresh start the defaults remain.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen before the service binds.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index to play automatically once the list and service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, this chooses between asking it for an
        // expandable list and building a fixed list right away.
        if (!Audio549542_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549542_track_types, R.array.Audio549542_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cached file may be 24 hours old: 1000 × 60 × 60 × 24 = 86,400,000 ms. A max
                // age of 0 is used when track info was being fetched or shown before recreation.
                long loadAge = (!gettingTrackInfo && !showingTrackInfo) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylistWithMaxAge(loadAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list is ready before onStart binds the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio549542/playlist_992030_841869_549542";
                expander = expander.withResources(this, R.array.Audio549542_track_files, R.array.Audio549542_track_titles,
                        R.array.Audio549542_track_descriptions, R.array.Audio549542_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }

        } else {
            // A load is already running. On a fresh start the flags are recomputed; after
            // recreation the saved values are kept. The result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549542_track_types, R.array.Audio549542_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the busy indicator for an expansion that outlives recreation; if the menu does
            // not exist yet, showRefreshAction defers it.
            if (Audio549542_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Captures the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme to the toolbar
        int providedSwatch = -1;
        // -1 tells applyToolbarTheme to derive the icon colors from the toolbar theme instead of a
        // supplied swatch.
        applyToolbarTheme(providedSwatch);

    }

    /**
     * Returns the user-facing label for a RingtoneManager sound type, used in toasts. Any other
     * type throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int string_id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                string_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                string_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(string_id);
    }

    /**
     * Sets a system sound from the item at position once external storage may be written.
     * soundType is 1, 2 or 3 and doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog comes first; OK asks for the
            // permission and cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio549542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown at once; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm; any
            // other value does nothing. The pending values are cleared either way.
            int sound_saver_service_type;
            switch (soundType) {
                case 1: // Ringtone
                    sound_saver_service_type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, sound_saver_service_type);
                    break;
                case 2: // Notification
                    sound_saver_service_type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, sound_saver_service_type);
                    break;
                case 3: // Alarm
                    sound_saver_service_type = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, sound_saver_service_type);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Before API 23 no runtime grant is needed to change system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks the user through a confirm dialog to open the system screen
     * for modifying settings. The screen's result arrives in onActivityResult under request code
     * 50.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                i.setData(Uri.parse("package:com.selratia.falah_masridi"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Handles only request 50 from requestWriteSettingsPermission. If the settings grant is now
     * present and a request is pending, setSoundWithPermission resumes it, which may then ask for
     * the storage permission; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRequestType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingRequestType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission, and the playlist position is read
     * back from pendingRequestType. A denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Ringtones
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs for every request code, so a later prompt starts with nothing pending.
        pendingPermissionRequest = -1; // Request complete
        pendingRequestType = -1;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for ringtones a device with a phone type. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the sound type.
     */
    private void setRingtone(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (null != playlist) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (null != selectedItem) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // isNotGsmPhone is false only when the device reports no phone type; then only
                    // ringtones are refused and notification and alarm sounds still go ahead.
                    if (!isNotGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Use an intent service so that user can back out of the
                        // activity without cancelling the task
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs when the activity comes back from stopped. For an expandable list, EXPANDED status
     * starts a new expansion, and SAVED status reloads the saved file if it is at most 86,400,000
     * ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Resets AdManager before the list is refreshed.
            AdManager.reset();
            PlaylistStatus status = Audio549542_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info task with interruption and drops the pending references so no result is
        // delivered for a destroyed activity; audioService is set to null as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the current track so refreshPlaylistView can restore
        // the position on the next build.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while the framework retains state across a configuration change; onPause sets
        // it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The track info scroll offset is read live from the
     * dialog's scroll view, and only while that dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress spinner shown while it is fetched.
     * Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track Info dialog
                // Inflated anew each time, so trackInfoView always points at the view of the
                // current dialog instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3: // Progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one. Nothing happens when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Prepare fills or starts the dialog content. Dialog 2 copies the trackInfo fields into the
     * view; dialog 3 starts the background task that fetches info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track Info dialog
                // Five sections follow the same pattern: heading, rule and text are shown together
                // when the field is non-empty and hidden together with GONE otherwise. An empty
                // title falls back to track_has_no_title instead.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading;
                    View rule;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the ScrollView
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3: // Progress dialog
                // The item to fetch info for, set by the Track Info context menu entry or restored
                // after recreation.
                final AudioItem item = pendingItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadStreamUri is not queried; the dialog opens with
                        // empty info instead. A null URI also counts as not new.
                        if (isNewStreamUri(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio549542_StreamTrackListener(this, item));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio549542_TrackInfoCallback(this, item);
                        // Assets open through an AssetFileDescriptor; anything else is treated as
                        // a file path and handed to FileInfoTask.
                        if (item.isAsset()) {
                            // From application assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task is dropped and the
                                // info dialog still shows through a posted runnable.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Audio549542_ShowTrackInfoRunnable(this, item));
                                }
                            }

                        } else {
                            // From external storage
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted instead of starting a
                    // task.
                    if (null != handler) {
                        handler.post(new Audio549542_ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called when a fetch finishes, possibly from a background callback. It clears the pending
     * task and item, then posts to the main handler to replace the progress dialog with the track
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 meta) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Progress dialog
                    String additionalInfo = "";
                    // The empty marker is compared by reference, so only the TrackInfo2.empty()
                    // instance counts as no metadata.
                    if (meta != null && meta != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a stream title, the dialog title adds two line separators and then
                        // the stream title. For example, item.title "X" and stream title "Y" give
                        // "X\n\nY". An empty stream title leaves item.title alone.
                        trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + separator + separator + meta.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // (status 0 means offline), current and unique listeners, peak listeners,
                        // max listeners, then bitrate.
                        StringBuilder stringBuilder = new StringBuilder()
                                .append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, meta.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, meta.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, meta.bitrate));
                        additionalInfo = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Only the stream lines and the item description are filled; artist, album and
                    // year are blanked so their sections stay hidden.
                    trackInfoShoutcast = additionalInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), since onPrepareDialog only fills
                    // the view when it is true; the scroll starts at the top.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null and empty messages; otherwise the single shared Toast gets the new text and is
     * shown again.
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
     * True only for a non-null value that differs from lastBadStreamUri.
     */
    private boolean isNewStreamUri(String uri) {
        return null != uri && !uri.equals(lastBadStreamUri);
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh item stays only when needRefreshAction is set, and a busy indicator requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Verify the existence of the share menu item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Verify the existence of the share menu item
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * reflects preferences rather than the live playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem;
        SubMenu sub;
        MenuItem modeItem;

        boolean retval;

        modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            sub = modeMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                modeItem = sub.findItem(
                        playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            sub = modeMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode playlistMode = getSavedRepeatMode();
                int item_id = R.id.repeat_mode_off;
                // OFF and any other value keep repeat_mode_off checked.
                switch (playlistMode) {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = sub.findItem(item_id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }

    /**
     * handled starts true; cases that set it false, and unknown ids, are also passed to the
     * superclass, whose answer can still mark the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track, if there is one.
                if (null != playlist && playlist.isValidIndex(playlist.getCurrentIndex()) && null != layoutManager) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // Save the list position before re-expanding
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Both shuffle entries apply the mode without a toast, then leave handled false so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Builds the share text. With a prepared service it uses the now-playing text, skipped
            // when it equals the no_track text, plus the URI of a web-link item; otherwise it
            // describes the playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                // Sends the service its stop action by intent rather than calling it directly.
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    // Updates the seek bar, times, title and play/pause buttons from the audio service
    private void updatePlayerUi() {

        // Re-reads the seek bar each time since onStop drops the reference. Controls are live only
        // when the service plays this playlist; otherwise everything resets to zero and no_track.
        seekBar = findViewById(R.id.seekbar);

        if (null != seekBar) {

            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service text only when no title is set yet or
                    // it still shows no_track, so an error message already shown stays visible.
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int current = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        text = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        text = TimeFormatter.format(total);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Update the progress bar every second while playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set the seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing; the time label still follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // noop
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist
                seekBar.setEnabled(false);
                // The rows are refreshed as well so no row keeps showing a playing state.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Starts the blinking timer
    private void startBlinking() {
        // Called when playback pauses; each timer tick toggles the elapsed-time view.
        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }

    // Stops the blinking timer
    private void stopBlinking() {
        // Stops the timer and leaves the time view visible; with no time view found yet nothing is
        // stopped.
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows the busy indicator in the activity's action bar
    private void showRefreshAction() {
        // Expands the refresh item's action view as a busy indicator. Before onCreateOptionsMenu
        // has run, the request is remembered in progressRunning and replayed there.
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    // Hides the busy indicator in the activity's action bar
    private void hideRefreshAction() {
        // Collapses the indicator if the menu item exists and clears any deferred request.
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * playing counts only when the service plays this playlist, so another list playing in the
     * same service shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingThis;

        if (playing && isPlayingThisPlaylist()) {
            playingThis = true;
        } else {
            playingThis = false;
        }

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Implements OnClickListener
     * <p/>
     * Click handler for the player and indicator buttons.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and asks it to play the current index, or 0
                // when there is no playlist. Nothing is sent until the service has bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list plays, the service moves to the previous track; otherwise only
                // the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode, with a
                // toast each step.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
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
            }
        }
    }

    // Refreshes the view that shows the whole playlist
    private void refreshPlaylistView() {
        // Attaches or updates the adapter, restores the saved scroll position and then runs any
        // pending auto-play. Nothing happens before onCreate has set recyclerView.
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549542));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the view position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // "listIndex" was written by savePlaybackState; 0 is used when it is missing.
        if (null != settings) {
            int listIndex = settings.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a bound service; otherwise the request stays pending for
        // playerConnection.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on a different list; paused on this list it does not restart.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only when an auto-play request was examined, so it is consumed whether or not
        // playback started.
        autoPlayPending = false;
    }

    // Called from this:PlaylistManagerReceiver
    private void adoptPlaylist(Playlist incomingPlaylist) {
        // Hands a newly loaded or expanded list to the service while keeping its place. If the
        // service plays a list that does not match the incoming one, nothing changes.
        // Otherwise the current index is kept when its item still matches the service's current
        // item. Failing that, the item is looked up in the incoming list, first by item and then
        // by URI. An index of -1 or out of range leaves the incoming list's own index untouched.
        // Does nothing without a service or an incoming list.
        if (null != audioService && null != incomingPlaylist) {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList) {
                Playlist.prepare();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.matches(incomingPlaylist)) {
                        return; // Unable to update the playlist
                    }
                    int idx = serviceList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item2 = audioService.getCurrentItem();
                        if (null != item2) {
                            idx = incomingPlaylist.indexOf(item2);
                            if (idx == -1) {
                                idx = incomingPlaylist.indexOfUri(item2.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (incomingPlaylist.isValidIndex(idx)) {
                        incomingPlaylist.setCurrentIndex(idx);
                    }
                }
                // The incoming list takes the service's playback state whenever the service
                // already has a list, including the case where the service list equals this
                // activity's list.
                incomingPlaylist.playerState = audioService.getState();
            }
            // Without a service list, the incoming list is handed over with no index or state
            // changes.
            audioService.setPlaylist(incomingPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Saves the current playback state to the preferences
    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is), and when a playlist exists its
        // player state name and current index. commit writes synchronously before returning.
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == index) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with Playlist.matches against the service's list; false without a service or a
        // playlist.
        return (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()));
    }

    // =============================================================================
    // Send Intents to and receive broadcasts from AudioService
    // =============================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Binds both services, registers the receivers and then refreshes the controls from
        // whatever service state is already known.
        super.onStart();

        // Reads the player type from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service
        if (!serviceBound && !bindRequested) {
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.selratia.falah_masridi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            // Marked before binding so a second onStart before onStop does not bind again.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The four filters list the actions each receiver's onReceive compares against;
        // CATEGORY_DEFAULT is added to each.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service has bound, so on a first start it shows the idle state until
        // playerConnection refreshes it.
        updatePlayerUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio549542_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops the cache sync, which reads this activity's fields from a background thread.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || bindRequested) {
            // Unbinds even when only a bind request is outstanding, then clears both flags so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (null != audioCacheServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release references to the player UI
        titleView = null;
        // Views are looked up again on the next use.
        seekBar = null;

        stopBlinking();

        // Clears the busy indicator and any deferred request for it.
        hideRefreshAction();

    }

    // Saves the current playlist
    private void savePlaylist() {
        // Hands the current list to the manager through its static setter, then starts a SAVE for
        // "Audio549542_playlist.json"; PlaylistManagerReceiver hears the outcome.
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549542.PlaylistManager.action.SAVE",
                null, this, Audio549542_PlaylistManager.class);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549542_playlist.json");
        Audio549542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives playback state, position, now-playing text and error broadcasts from the
     * audio player service and updates the player controls while this playlist is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // list's playback does not touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateString);
                switch (status) {
                    // Preparing shows the pause button at once and resets the time to 0:00 before
                    // playback starts.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows no_track.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and starts the elapsed-time view
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label; ignored while the seek bar has not
                // been found.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Text arriving while the service is stopped blanks
                // the title, unless the title already shows no_track.
                String text = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                        && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the outcomes of LOAD, EXPAND and SAVE requests sent to Audio549542_PlaylistManager
     * and installs the resulting list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is worked out before the list is replaced. It is false when there is no
                // service, or when the service holds a list that does not match the old one; a
                // service with no list counts as the same.
                boolean sameList = true;
                if (null == audioService
                        || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio549542_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // The loaded list takes the saved shuffle and repeat modes before it reaches
                    // the service or the view.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist); // Update the main list with the loaded playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is saved back at once.
                    savePlaylist();
                    // Only when the service was on the old list does it receive the new one
                    // directly.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the elapsed-time view blinks as it
                    // would after a pause broadcast.
                    if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameList = true;
                if (null == audioService
                        || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist)) {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio549542_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist); // Update the main list with the loaded playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list was delivered, so the busy indicator always clears
                // after an expansion.
                hideRefreshAction();
            } else if ("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.falah_masridi.Audio549542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs the busy indicator hidden; load and save errors
                // are ignored here.
                String status = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (null != status) {
                    PlaylistStatus localStatus = PlaylistStatus.valueOf(status);
                    switch (localStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                    }
                }
            }
        }
    }


    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives status broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Asks the playlist manager to expand the playlist from the resources
    private void expandPlaylist() {

        // Sends the application context as the intent's context. The manager gets a bare
        // expander-built list through its static setter and the four resource array ids by extra,
        // and saves to the JSON file after expanding.
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549542.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio549542_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio549542/playlist_992030_841869_549542";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio549542_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549542_track_files);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549542_track_titles);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549542_track_descriptions);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549542_track_types);
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549542_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        showRefreshAction();
    }

    // Loads an existing playlist
    private void loadPlaylistWithMaxAge(long maxAge) {

        // The manager loads the saved JSON file only if it is younger than maxAge milliseconds;
        // PLAYLIST_NOT_LOADED then triggers an expansion.
        Intent intent = new Intent("com.selratia.falah_masridi.Audio549542.PlaylistManager.action.LOAD",
                null, this, Audio549542_PlaylistManager.class);

        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549542_playlist.json");
        intent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds the share line. With title "T", album "A", artist "B" and year "Y" the text is
     * "T (A, B, Y)"; with only artist and year it is "T (B, Y)"; with none of them, just "T". A
     * remote item gets a space and its URI appended. Without a title, the URI alone is used. The
     * result always passes through the listening_to string, even when empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (null != item) {
            String title = item.title == null ? "" : item.title;
            if (title.length() > 0) {
                String album = item.album == null ? "" : item.album;
                String artist = item.artist == null ? "" : item.artist;
                String year = item.year == null ? "" : item.year;
                boolean hasAlbum = album.length() > 0;
                boolean hasArtist = artist.length() > 0;
                boolean hasYear = year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // With no title, a non-empty URI stands in; with neither, the empty string still
                // goes through listening_to.
                String url = item.uri == null ? "" : item.uri;
                if (url.length() > 0) {
                    description = item.uri; // No track title; use the URL
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Connection to the service that plays audio in the background.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through serviceReference. serviceBound is set before
            // the UI refresh so later calls see the service as bound.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A service already paused on this list starts the blinking straight away.
            if (null != audioService && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // The playlist hand-over only runs when this activity already has a list. A non-empty
            // service list that matches this one replaces this activity's list, so both share one
            // object carrying the service's index and state. An empty or missing service list is
            // replaced by this one. A different non-empty list is left alone.
            if (null != playlist && null != audioService) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (null != playingPlaylist && playingPlaylist.size() != 0) {
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != playlistAdapter) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play runs now that both list and service exist, and is consumed
                // here so refreshPlaylistView does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the saved modes once the service is known.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Runs before any cache sync: switchFile is called with "audio_cache.dat" and
            // mergeAndDelete with "Audio549542_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio549542_cache.dat");

            // Sync the cache state to the playlist state
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields directly, and onStop cancels it through
            // cacheSyncTask.
            cacheSyncTask.activity = Audio549542.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

    private void setTrackTitle(String title) {
        // Stored first so the text survives when no view exists and is saved in
        // onSaveInstanceState.
        statusText = title;
        if (null == titleView) {
            titleView = findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the list to index, hands it to the service and sends a play intent for that index.
     * Nothing happens unless the adapter returns an item and the service is known.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // If the connection has not completed, the play intent is reused to bind; once bound,
            // the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Implements PlaylistAdapter.ItemClickListener
     * <p/>
     * Plays the selected item when the user presses a list row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Implements PlaylistAdapter.ContextMenuListener
     * <p/>
     * Creates the context menu on-demand
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Set context menu header and build menu
        if (null != playlist && playlist.isValidIndex(id)) {
            // Each entry's group id picks the action in onContextItemSelected and its item id
            // carries the playlist position. Track info is offered only when an item exists.
            AudioItem item = playlist.getItem(id);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                // Track info menu
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }

            // The download items, handled in onContextItemSelected, are offered for tracks that can
            // be downloaded; the cancel item while its download is queued or under way, and the
            // delete item once the cache service holds the track.
            if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, id, 0, R.string.audio_context_menu_download);
                if (cacheService != null && cacheService.canCancelDownload(item.uri)) {
                    menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                }
                if (null != cacheService && cacheService.containsItem(item.uri)) {
                    menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * True when there is no TelephonyManager or the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == tManager || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the playlist position and the group id the action; -1 and unknown
        // groups go to the superclass.
        final int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: /* Ringtone */
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // With the settings grant, the storage check runs next; without it, the
                    // settings screen is offered first and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    break;
                case 2: /* Notification sound */
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    break;
                case 3: /* Alarm */
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    break;
                case 4: /* Share */ {
                    if (!shareEnabled) {
                        break;
                    }
                    // Shares the describeTrack text for the chosen row; a missing playlist or item
                    // shows a toast instead.
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(id);
                        if (null != item) {
                            String listeningTo = describeTrack(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                    break;
                }
                case 6: /* Track Info */
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(id);
                        if (null != item) {
                            item.type.isLiveStream();
                            // Stores the item so onPrepareDialog for dialog 3 can start the right
                            // fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: /* Download and play */
                    if (null != playlist) {
                        final AudioItem item = playlist.getItem(id);
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Two separate values from IdGenerator.next() are used as request
                            // codes, one for the play intent and one for the load intent.
                            int requestCode = IdGenerator.next();
                            // Create a pending intent that plays the item once it is cached
                            Playlist pendingPlaylist = playlist;
                            String title = item.title;
                            // The play intent is prepared ahead and wrapped in a PendingIntent so
                            // AudioService can start this track when the download completes. It
                            // carries the track index, playlist id, manager prefix, title when
                            // present, and a PendingIntent that reloads the saved playlist.
                            Intent cacheIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", id);
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                            if (pendingPlaylist != null) {
                                cacheIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio549542_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                cacheIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio549542_PlaylistManager.createLoadIntent(this, "Audio549542_playlist.json");
                            cacheIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent retryPendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                            if (null != retryPendingIntent) {
                                if (cacheService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent with
                                    // autoplay set.
                                    cacheService.download(item.uri, false, true, retryPendingIntent);
                                } else {
                                    // Start the service directly
                                    Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);
                                    intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", retryPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: /* Download */
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(id);
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Downloads without autoplay, by direct call or by intent depending on
                            // whether the cache service is bound.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: /* Cancel Download */
                    if (null != playlist) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (null != cacheService) {
                            AudioItem item = playlist.getItem(id);
                            if (null != item) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14: /* Play file */
                case 15: /* Stream file */
                    // Both play and stream start the same playTrack path.
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16: /* Pause */
                    if (null != audioService && null != playlist) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service plays.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: /* Stop */
                    if (null != audioService && null != playlist) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing item the service seeks to 0 and the stored progress resets; for
                // other items only the cache progress resets. Rows redraw only when something
                // changed.
                case 18: /* Reset position */
                    if (null != audioService && null != playlist) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: /* Delete cached file */
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(id);
                        if (null != item) {
                            if (cacheService != null) {
                                // Deletes by direct call when bound, otherwise by a DELETE intent
                                // to AudioCacheService.
                                cacheService.deleteCached(item.uri);
                            } else {
                                // Start the service directly
                                Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    // Sets a new repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to the service and the local list, updates the indicator and stores the
        // name under "REPEAT_MODE"; the toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Sets the repeat mode indicator image
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ALL_TRACKS and ONE_TRACK end with the active tint, OFF keeps the inactive tint; the
        // final SRC_IN filter sets the color used.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            int color = inactiveIconColor;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets a new shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {

        // Choosing SHUFFLE reorders the local list.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); // Randomly shuffle playlist order
            }
        }

        Playlist audioPlaylist;
        if (null != audioService) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (null != audioPlaylist) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist unless it matches this one
                if (null == playlist || !audioPlaylist.hasSameOrder(playlist)) {
                    // The service's list is reshuffled only when it does not already have this
                    // list's order, so a shared list is not shuffled twice.
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != description && description.length() > 0) {
            showToast(description);
        }
    }

    // Sets the shuffle mode indicator image
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes set the plain shuffle icon with the inactive tint; SHUFFLE
        // changes only the tint to active.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. The list and service are consulted only when
     * preferences are unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the modes, separate from getPreferences used for the list
        // position.
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", MODE_PRIVATE);
    }

    // Shows a dialog to ask user for permission
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // One click listener serves both buttons, telling them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Apply theme to the toolbar
    private void applyToolbarTheme(int themeSwatch) {

        // Use the indicated theme swatch or else the toolbar theme
        if (themeSwatch == -1) {
            // Without a swatch, the active color comes from the foreground of the toolbar theme;
            // if no theme attribute resolves, the starting value stays.
            int toolbarThemeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarThemeResource) {
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResource));
            }
        } else {
            activeIconColor = themeSwatch;
        }

        // Derive the inactive icon color from the toolbar theme
        inactiveIconColor = activeIconColor;
        // The inactive color starts equal to the active one and is derived from it when a toolbar
        // theme exists.
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != themeResource) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), activeIconColor);
        }

        ImageView imageView;

        // Play, pause, prev, next and the title and time texts get the active color; shuffle and
        // repeat start inactive until their indicators are updated.
        imageView = findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeIconColor);
        }

        textView = findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(activeIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(activeIconColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int containerSwatch, int providedSwatch) {
        // -1 means no container swatch, so the controls background stays as it is; the icon colors
        // are recomputed either way.
        if (-1 != containerSwatch) {
            toolbarColor = containerSwatch;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(providedSwatch);
    }

    // Sets the view that shows the elapsed time for the current song.
    private void setCurrentTimeText(String text) {
        // Looks the view up lazily so it is found again after recreation or the controls inflating
        // late.
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    // Sets the view that shows the total time for the current song
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads and writes the cache through this activity's fields.
         */
        Audio549542 activity;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true whenever a cache entry changes, so onPostExecute can skip redrawing
            // when nothing did.
            boolean listChanged = false;

            Playlist list = activity.playlist;
            AudioService service = activity.audioService;
            if (null != list && null != activity.cacheService) {

                // Network state decides whether cached files may be used and whether queued
                // downloads may start.
                boolean hasCachedAccess = NetworkState.isCacheAllowed();
                boolean hasDirectAccess = NetworkState.isDownloadAllowed();

                if (null != service) {
                    // Check if we're playing from this playlist
                    boolean isPlaying = list.matches(service.getPlaylist());
                    // When another list plays, an empty item is used so no row counts as the
                    // playing one.
                    AudioItem playingItem = isPlaying ? service.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem lItem = list.getItem(i);
                        if (null != lItem) {
                            String uri = lItem.uri;
                            boolean isPlayingItem = lItem.matches(playingItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or when cached access is not
                                // allowed, is unmarked.
                                if (cItem.cached) {
                                    if (!(hasCachedAccess && activity.isCachedFile(cItem.fileName))) {
                                        activity.cacheService.markCached(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists and
                                    // cached access is allowed; otherwise it resets to NONE.
                                    if (hasCachedAccess && activity.isCachedFile(cItem.fileName)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // With direct access, a queued entry for a downloadable non-stream
                                // item starts downloading.
                                if (hasDirectAccess && (state == CacheItem.CacheState.QUEUED)) {
                                    // Current state: queued for download
                                    if (lItem.isDownloadable() && !lItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(lItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlaying || !isPlayingItem)) {
                                    // A playing or streaming mark left on an item that is not the
                                    // one playing is reset to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED; any other state leaves it unchanged.
                            if (isPlaying && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    newState = service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled; play
                    // states are left alone.
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem lItem = list.getItem(i);
                        if (null != lItem) {
                            String uri = lItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cItem = activity.cacheService.getCacheItem(uri);
                                if (cItem.cached) {
                                    if (hasCachedAccess && activity.isCachedFile(cItem.fileName)) {
                                        continue;
                                    } else {
                                        activity.cacheService.markCached(uri, false);
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasCachedAccess && activity.isCachedFile(cItem.fileName)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries in other states are skipped, so listChanged is not
                                    // set for them.
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask hands results over as Object.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when an entry changed and the task was not cancelled.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at its cache
     * path exists.
     */
    private boolean isCachedFile(String filename) {
        boolean isCachedFile = false;
        if (null != cacheService && null != filename && filename.length() > 0) {
            isCachedFile = new File(cacheService.getFilePath(filename)).exists();
        }
        return isCachedFile;
    }

    /**
     * Posted from updatePlayerUi and reposts itself every 1000 ms while the service is playing,
     * keeping the seek bar and elapsed time current.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) {
                // No player
            } else if (null != seekBar) {
                int current = audioService.getPosition();
                String text;
                if (current != -1) {
                    seekBar.setProgress(current);
                    text = TimeFormatter.format(current);
                } else {
                    seekBar.setProgress(current);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                // When playback stops or pauses the loop ends, and updatePlayerUi restarts it on
                // the next Playing state.
                if (audioService.isPlaying()) {
                    // Run again after 1 second while playing
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
