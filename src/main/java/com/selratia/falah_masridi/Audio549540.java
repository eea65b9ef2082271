/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by starting a bound AudioService with action intents. The
 * playlist is either built in place from four string-array resources or, when those resources mark
 * it expandable, loaded, expanded and saved through Audio549540_PlaylistManager, whose results
 * come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers the receivers, and onStop saves the playlist, unbinds both services
 * and unregisters every receiver. A long-press menu on each track offers track information,
 * ringtone, notification and alarm sounds, sharing and cache downloads; the menu group picks the
 * action and the item id carries the track index. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's playlist.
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
 * Implements the adapter's item-click and context-menu listener interfaces so PlaylistAdapter can
 * report taps and long-presses with a track index; the same instance is passed twice to the
 * adapter constructor in refreshTrackList.
 */
public class Audio549540 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // private static variables
    private static boolean debugLogging = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // overridden instance methods
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers on this manager, and
        // before onStop, which unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the toolbar
        setToolbarTitle(R.string.Audio549540_activity_title);

        // Inflate the music controls.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            // The stub is pointed at the music_controls layout before inflating; with View.NO_ID
            // the inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space in the layout.
            if (musicStub.inflate() == null)
                musicStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields and looked up only when the field is
        // still null; updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat buttons are not cached; each only gets this activity
        // as its click listener, and onClick tells them apart by view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The next call dereferences the view without a null check, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because the go-to-current-track option scrolls
        // through it, refreshTrackList restores the saved position with it, and savePlaybackState
        // reads the first fully visible row from it.
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme color, if it isn't already set.
        if (themeColor == -1)
            themeColor = AppColors.getThemeColor(this);

        // Whether track info is being shown or still being fetched.
        boolean trackInfoPending;
        // The saved Bundle is present only when the activity is being recreated; the keys read
        // here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            // The dialog flag seeds both trackInfoShowing and the local pending flag; a saved
            // pending item below also sets the pending flag, and either one makes the playlist
            // load below use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            // Restoring this keeps a stream that already returned no metadata from being queried
            // again after recreation, because isNewStreamUri compares against it.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // The item whose metadata fetch was under way when state was saved; onPrepareDialog
            // for dialog 3 reads pendingItem to start a new metadata task for it.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the now-playing line; setTrackTitle also writes statusText back and updates
            // the title view if it can find it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore the refresh progress state.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh decides whether onCreateOptionsMenu keeps or removes the refresh item,
            // so it must survive recreation together with playlistExpandable.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // If we were passed an AutoPlayTrack, then save it.
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; a value of 0 or more is consumed by
            // onAudioServiceConnected or refreshTrackList, whichever runs first with both a
            // playlist and a service, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each creation; the start-first-track branches in onAudioServiceConnected and
        // refreshTrackList run only while this flag is true.
        playFirstTrack = false;

        // Get the playlist, or build it, unless the playlist manager is already loading it.
        if (!Audio549540_PlaylistManager.isLoading(this))
        {
            // The playlist manager is idle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549540_track_types, R.array.Audio549540_track_files);
            // An expandable playlist is not built here; loadPlaylist asks the manager for the
            // saved JSON copy, and the answer arrives later as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED. 86400000 ms is 24 × 60 × 60 × 1000, one day.
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu so the user can re-expand the
                // playlist from its resources.
                needRefresh = true;

                // Max age is one day unless track info is showing or being fetched.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist in place.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is set on the expander in expandPlaylist, so a playlist
                // built here and one expanded by the manager carry the same path.
                expander.path = "Audio549540/playlist_992030_841869_549540";
                // The four arrays are read in parallel as files, titles, descriptions and types;
                // expandPlaylist sends the same four resource ids to the manager.
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio549540_track_files, R.array.Audio549540_track_titles, R.array.Audio549540_track_descriptions, R.array.Audio549540_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from shared preferences through getShuffleMode and getRepeatMode,
                // so a freshly built list starts in the modes the user last chose.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // The playlist is built synchronously here, so refreshTrackList can attach the
                // adapter to it straight away.
                playlist = tracks.build();
                refreshTrackList();
            }
        }
        else
        {
            // The playlist manager is loading or expanding; its result arrives by broadcast.
            if (savedInstanceState == null)
            {
                // On re-creation, playlistExpandable was restored from the saved Bundle above.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio549540_track_types, R.array.Audio549540_track_files);
            }

            // Checked again because the load may have ended since the first check; only a load
            // that is still running shows the refresh spinner, and its result arrives through
            // PlaylistManagerReceiver.
            if (Audio549540_PlaylistManager.isLoading(this))
                showRefreshProgress();
        }

        // Make sure the volume levels stay under the control of this application.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set banner ad
        LinearLayout topLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same container after the base class
        // handles a delayed ad load.
        AdManager.loadContentAd(this, topLayout);

        // Get the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept only when a default display is available; otherwise displayRotation
        // stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColor derive the foreground color from the toolbar theme
        // instead of using a given color.
        applyThemeColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one requestWriteSettingsAndSetSound passes to
        // startActivityForResult; the result code is not used, and canWriteSettings decides
        // instead.
        switch (requestCode)
        {
            case 50:
                // If permission is granted, do it.
                if (canWriteSettings())
                {
                    // Both values were stored by requestWriteSettingsAndSetSound before the
                    // settings screen opened; either being -1 means the request was dropped, so
                    // nothing is set.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        requestSetSound(permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    // Clearing both stops a later permission result from acting on a track the
                    // user no longer asked for.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }
        // The superclass sees every result, including code 50 after it is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored; every other branch below is chosen by the view's id.
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // Play only works once the service is bound; until then a tap does nothing.
            if (audioService != null)
            {
                // Set the playlist before playing.
                audioService.setPlaylist(playlist);
                // startIndex is reset to 0 each time this activity hands the service a playlist,
                // as in playTrack and syncServicePlaylist.
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: a playlist whose current index is 3 sends TRACK_INDEX 3; with no
                // playlist the service is asked for track 0. PLAYER_TYPE is always 0 from this
                // screen.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is playing this same list, previous goes to the service; otherwise
            // only the local cursor moves and the list is redrawn so the new current row shows.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (viewId == R.id.next)
        {
            // Mirrors the previous button: the service advances when it plays this list, else the
            // local playlist steps forward with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The button toggles between only two modes; any mode other than SEQUENTIAL counts as
            // on, so a press turns it off. setPlaylistMode persists the new mode and shows the
            // message as a toast.
            String statusMessage = null;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                statusMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                statusMessage = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(shuffleMode, statusMessage);
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
            // updates the service and the local playlist, saves the mode and toasts the message.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // See if there's a context item selected.
        int trackIndex = item.getItemId();
        // Items added by onCreateItemContextMenu use the track index as their id, so a valid entry
        // is 0 or more; an id of -1 skips this block and goes straight to the superclass.
        if (trackIndex != -1)
        {
            // playing turns true only where playback is started (groups 11, 14 and 15), and then
            // the analytics-name calls at the end run.
            boolean result = true;
            boolean playing = false;

            // The group id selects the action and the item id carries the track index.
            // onCreateItemContextMenu adds groups 1 to 4, 6, 11 to 13 and 19 that way. A group with no
            // case here goes to the superclass.
            switch (item.getGroupId())
            {
                // The group number doubles as the sound type handed to requestSetSound;
                // canWriteSettings picks between setting it now and first sending the user to the
                // system write-settings screen.
                case 1:
                    // Ringtone.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                            requestSetSound(1, trackIndex);
                        else
                            requestWriteSettingsAndSetSound(1, trackIndex);
                    }

                    break;

                case 2:
                    // Notification sound.
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                            requestSetSound(2, trackIndex);
                        else
                            requestWriteSettingsAndSetSound(2, trackIndex);
                    }

                    break;

                case 3:
                    // Alarm sound.
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                            requestSetSound(3, trackIndex);
                        else
                            requestWriteSettingsAndSetSound(3, trackIndex);
                    }

                    break;

                case 4:
                    // Share
                    if (allowShare)
                    {
                        // Share text is built from the long-pressed track, not the playing one; an
                        // item that yields empty text falls back to the listening_to string with
                        // the app name.
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // The chooser only starts when an item was found; every other path has
                        // already shown an error toast and falls to the break below.
                        if (intent != null)
                        {
                            startActivity(intent);
                            break;
                        }
                    }

                    break;

                case 6:
                    // Track information. The dialog's preparation fetches the metadata.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for that id reads it to choose and start the
                            // metadata task.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 11:
                    // Fire off an intent to download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are fetched; anything
                        // else leaves this case without a toast.
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Generate a new id for the play request.
                                int notificationId = IdGenerator.next();

                                Playlist notificationPlaylist = playlist;
                                String notificationTitle = audioItem.title;

                                // The play intent targets AudioService directly and carries the
                                // track index, player type 0 and, when present, the playlist id
                                // and title.
                                Intent playIntent = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                                if (notificationPlaylist != null)
                                    playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_ID", notificationPlaylist.id);

                                // Add the Audio549540_PlaylistManager prefix.
                                playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_MANAGER_PREFIX", Audio549540_PlaylistManager.getPrefsName());

                                if (notificationTitle != null && !notificationTitle.isEmpty())
                                    playIntent.putExtra("com.selratia.falah_masridi.extra.TITLE", notificationTitle);

                                // Create the "Load" intent and stuff it into the PlayIntent.
                                Intent loadIntent = Audio549540_PlaylistManager.createLoadIntent(this, "Audio549540_playlist.json");
                                // The load intent for the same JSON file that loadPlaylist and
                                // savePlaylist use is wrapped in its own PendingIntent and travels
                                // inside the play intent.
                                playIntent.putExtra("com.selratia.falah_masridi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // The play intent is wrapped as a service PendingIntent with flags
                                // 0 and the first generated id as its request code; the cache
                                // service receives it so playback can follow the download.
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                                if (pendingPlayIntent != null)
                                {
                                    // With the cache service bound, the download is asked for
                                    // directly; otherwise the same uri, an autoplay flag of true
                                    // and the play PendingIntent go as extras on a DOWNLOAD
                                    // intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                    }
                                    else
                                    {
                                        // Create the DownloadIntent.
                                        Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                        // Save the from-uri.
                                        downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);

                                        // Set the autoplay flag to true.
                                        downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", true);

                                        // Set the play autoplay intent.
                                        downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                        startService(downloadIntent);
                                    }
                                    // Marked as playing once a PendingIntent exists, whichever
                                    // route started the download.
                                    playing = true;
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;

                case 12:
                    // Fire off an intent to download an AudioItem.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Plain download: the bound service is called directly, or a
                                // DOWNLOAD intent carries the uri with autoplay false and no play
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    // Create the DownloadIntent.
                                    Intent downloadIntent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    // Save the from-uri.
                                    downloadIntent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);

                                    // Set the autoplay flag to false.
                                    downloadIntent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    break;

                case 13:
                    // Send a "cancel pending download" message to AudioCacheService.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;

                // Groups 14 and 15 share one path: playTrack sets the current index and sends a
                // play intent for the track.
                case 14:
                case 15:
                    // Play a specific track.
                    playTrack(trackIndex);
                    playing = true;
                    break;

                case 16:
                    // fall-through

                case 17:
                    // Pause (16) or stop (17) the current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(trackIndex))
                        {
                            // startIndex and auto-resume are reset before the intent is sent,
                            // so the service does not resume this track by itself.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent;
                            // The group id is read again to choose between the stop and pause
                            // actions of the shared case.
                            if (item.getGroupId() == 17)
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            else
                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;

                case 18:
                    // Reset the cached item.
                    if (audioService != null && playlist != null)
                    {
                        // refresh records whether a cache state changed, so the list is redrawn
                        // only then.
                        boolean refresh = false;

                        // First, see if the item is playing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            // Stop our current track.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            // Stored progress is cleared by the playlist's uri for that index;
                            // without the cache service the playing track is still rewound and the
                            // list redrawn.
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

                            refresh = true;
                        }
                        else
                        {
                            // For a track that is not playing, only the stored progress is
                            // cleared, and only through the bound cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }

                        if (refresh)
                        {
                            // Refresh the list to reflect the playing state.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case 19:
                    // Delete cached file.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Deleting a cached file goes to the bound service directly, or
                            // through a DELETE intent carrying the uri when it is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // Any group without a case here goes to the superclass, and its result is
                    // returned.
                    result = super.onContextItemSelected(item);
                    break;
            }

            // These calls run only after a case that started playback.
            if (playing)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return result;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string is reused as the analytics title.
        return getString(R.string.Audio549540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        String[] parentClasseNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClasseNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 2 is the track-information dialog and id 3 the progress dialog shown while metadata
        // is fetched; each is created once per id until removeDialog, and onPrepareDialog fills it
        // every time it is shown.
        switch (id)
        {
            case 2:
                // Track Information dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag on OK and on cancel keeps the dialog from being
                        // treated as open when state is saved.
                        trackInfoShowing = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
                break;

            case 3:
                // "Getting track info" dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels any running metadata task with
                // interruption and drops pendingItem, so onSaveInstanceState will not store it;
                // removeDialog discards the dialog so the next showDialog(3) creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingMetadataTask != null)
                        {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items come from this menu resource and are then kept or removed by
        // the flags below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareItem defaults to true; when on, the share item is forced onto the toolbar with
        // its share icon, otherwise it is removed.
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is the handle show and hide refresh progress use; leaving it null makes
        // both only track the pending flag. A spinner requested before the menu existed is started
        // here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // set banner ad
        LinearLayout topLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The running metadata task is cancelled with interruption and both the item and the
        // service reference held by this instance are dropped.
        if (pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result starts true; any case that sets it false also lets the superclass handle the item
        // at the end.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position and playback state are written first, so refreshTrackList
                // can scroll back to listIndex when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track, if there is one.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle and repeat entries are handled here and then, because result becomes
            // false or stays false, also passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only with a playlist; without one they go to the superclass
                // alone.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            // Stop is sent only when the service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // Share prefers what the service reports while it is prepared. Example:
                // now-playing text "Song" gives the listening_to string with "Song", and a
                // web-link item then adds a space and its uri.
                if (audioService != null && audioService.isPrepared())
                {
                    // Get the current song.
                    String statusName = audioService.getNowPlayingText();
                    // An empty now-playing text or one equal to no_track is not shared, leaving
                    // the fallback text below.
                    if (statusName != null && statusName.length() > 0 && !statusName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, statusName);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    // Get the current track if the player isn't active.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));

                // Start Intent to share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the playback state.
        savePlaybackState();
        // retainingInstance is set true in onRetainCustomNonConfigurationInstance and cleared here
        // on each pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // "Track Information" dialog.
                if (!trackInfoShowing || trackInfoView == null)
                    break;

                // Title.
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description rows each show heading, divider
                // line and text together when their value is non-empty, and hide all three when it
                // is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to last location.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until the ScrollView has laid out the new
                            // text; trackInfoScrollY is 0 for freshly fetched info and the saved
                            // offset after recreation.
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
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case 3:
                // "Getting Track Information" dialog.
                final AudioItem requestItem = pendingItem;
                if (requestItem != null)
                {
                    // Live streams are queried with StreamInfoTask and report through
                    // showTrackInfo. Every other item reports through audioInfoListener.
                    // lastBadStreamUri holds only the single most recent stream that returned no
                    // metadata, so a newer failure replaces it.
                    if (requestItem.type.isLiveStream())
                    {
                        // Only query streams that haven't already failed.
                        if (isNewStreamUri(requestItem.uri))
                        {
                            // pendingItem is kept while the stream query runs, so a state save
                            // stores it and onCreate re-marks the fetch as pending.
                            pendingItem = requestItem;
                            // The listener gets this activity and the requested item;
                            // pendingMetadataTask holds the task so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            StreamInfoTask task = new StreamInfoTask(new Audio549540_StreamTrackListener(this, requestItem));
                            pendingMetadataTask = task;
                            task.execute(new String[]{ requestItem.uri });
                        }
                        else
                            showTrackInfo(requestItem, TrackInfo2.empty());

                        break;
                    }

                    pendingItem = requestItem;
                    // The callback clears the task and item and removes the progress dialog, takes
                    // title and description from the item and album, artist and year from the
                    // result, using empty strings when the result is null.
                    TrackInfoCallback audioInfoListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo audioInfo)
                        {
                            pendingMetadataTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            trackInfoTitle = requestItem.title;
                            trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
                            trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
                            trackInfoYear = audioInfo != null ? audioInfo.year : "";
                            // The shoutcast row is cleared because only the live-stream path fills
                            // it.
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestItem.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a descriptor from the app's assets; every other
                    // non-stream item is read from its uri by FileInfoTask.
                    if (requestItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(audioInfoListener);
                        pendingMetadataTask = task;
                        try
                        {
                            // Build full asset spec.
                            String assetSpec = requestItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null
                            // playlist, or a null or empty folder, leaves uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetSpec = folder + "/" + assetSpec;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below then shows the item's own fields.
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetSpec) });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            // Task and item are cleared right away so a state save no longer
                            // records a fetch in progress.
                            pendingMetadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Posting defers the dialog swap until after onPrepareDialog has
                                // returned.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        // Show what the item itself tells about the track.
                                        trackInfoTitle = requestItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                        break;
                    }

                    FileInfoTask task = new FileInfoTask(audioInfoListener);
                    pendingMetadataTask = task;
                    task.execute(new String[]{ requestItem.uri });
                    break;
                }

                if (handler != null)
                {
                    // Reached when no item is pending; the runnable from
                    // Audio549540_ShowTrackInfoErrorRunnable, given this activity, is posted
                    // instead.
                    handler.post(new Audio549540_ShowTrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Marks the submenu entry that matches the saved shuffle mode: SEQUENTIAL checks
                // shuffle_mode_off, any other mode checks shuffle_mode_on.
                menuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: a saved REPEAT_MODE of ALL_TRACKS checks repeat_mode_all;
                // repeat_mode_off is the starting choice.
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1, 2 and 3 are the sound types requestSetSound passes as its request
            // code; they map to setting types 1, 2 and 4, so an alarm grant (code 3) becomes
            // setting type 4, alarm_sound in getSoundTypeLabel.
            case 1:
                // Ringtone setting.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromItem(pendingTrackIndex, 1);

                break;

            case 2:
                // Notification setting.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromItem(pendingTrackIndex, 2);

                break;

            case 3:
                // Alarm setting.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromItem(pendingTrackIndex, 4);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset after every result, including codes passed to the superclass, so a stale track is
        // never used.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked: status EXPANDED triggers a fresh expansion, SAVED
        // reloads the file if it is older than one day (86400000 ms), and any other status does
        // nothing here.
        if (playlistExpandable)
        {
            // Check to see if the playlist needs expansion or whether it
            // needs to be refreshed.
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio549540_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload only if the saved playlist is more than a day old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked true when the activity hands over its non-configuration instance; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as a fetch
        // in progress.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Save the last bad stream URI.
        outState.putString("LastBad7Html", lastBadStreamUri);

        // Save dialog state.
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // Save the scroll position.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track metadata.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh progress bar flag.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Save refresh button flag.
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Save playlist-is-expandable flag.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Connect to the AudioService.
            Intent serviceIntent = new Intent("com.selratia.falah_masridi.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceIntent.putExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            // The cache service is bound the same way; its connection callback starts the cache
            // reconciliation task.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the Receivers to get messages from AudioService,
        // SetRingtoneService and the playlist manager.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.falah_masridi.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.falah_masridi.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.selratia.falah_masridi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refresh the controls.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is not currently being processed.
        if (playlistExpandable && !Audio549540_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop any sync that's happening
        if (cacheSyncTask != null)
        {
            // Cancelled with interruption; onPostExecute then skips its redraw because isCancelled
            // is true.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service.
        if (serviceBound || serviceBinding)
        {
            // Unbinding also runs while a bind is still pending, since bindService was already
            // called; both flags are cleared so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister any AudioReceivers.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release ui member objects.
        titleView = null;
        seekBar = null;

        // Stops the pause blink and collapses any refresh spinner, which also clears
        // progressPending.
        stopTitleBlink();
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int content)
    {
        // Set the music controls background color.
        if (background != -1)
        {
            // A background of -1 means no color was supplied, and the music controls keep their
            // current color.
            toolbarColor = background;

            LinearLayout musicContainer = findViewById(R.id.music_controls);
            if (musicContainer != null)
                musicContainer.setBackgroundColor(toolbarColor);
        }

        // Colorize the text.
        applyThemeColor(content);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.audio_main);
    }

    // overridden interface methods

    @Override
    public void onItemClick(int trackIndex)
    {
        // A negative index from the adapter is ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // No items are added for a missing playlist or an invalid index, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            // The track-information entry needs an item; group 6 is the action and the track index
            // is the item id, the scheme every entry below follows.
            menu.setHeaderTitle(audioItem.title);

            // "Track Information".
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs telephony; hasTelephony is false only when the phone type is
        // PHONE_TYPE_NONE.
        if (allowRingtone && hasTelephony())
        {
            // Ringtone.
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (allowNotification)
        {
            // Notification.
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarm)
        {
            // Alarm.
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare)
        {
            // Share.
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The download items, handled in onContextItemSelected, are offered for tracks that can be
        // downloaded; the cancel item while its download is queued or under way, and the delete
        // item once the cache service holds the track.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
            menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            if (audioCacheService != null && audioCacheService.canCancelDownload(audioItem.uri))
                menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
            if (audioCacheService != null && audioCacheService.containsItem(audioItem.uri))
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    // private inner classes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives local broadcasts from AudioService and updates the title, seek bar, time text
         * and buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.selratia.falah_masridi.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.selratia.falah_masridi.extra.STATE");
                intent.getIntExtra("com.selratia.falah_masridi.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState)
                {
                    // Preparing resets position and time to zero and shows the pause button before
                    // playback starts.
                    case Preparing:
                        // Get the title from AudioService
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show the Pause button.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Show the Pause button.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts the blink timer, which toggles the current-time
                    // text until stopTitleBlink stops it.
                    case Paused:
                        // Show the Play button.
                        updatePlayPauseButtons(false);

                        // Blink the title.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Refresh the list to make sure cache controls are correct.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selratia.falah_masridi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position is in milliseconds, the same unit the seek bar max and
                    // TimeFormatter use.
                    int currentPosition = intent.getIntExtra("com.selratia.falah_masridi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.selratia.falah_masridi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusName = intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; while the service is stopped and the
                // title shows something else, the new text is replaced by an empty string.
                if (statusName == null || statusName.length() == 0)
                    statusName = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            statusName = "";
                    }
                }

                setTrackTitle(statusName);
            }
            else if ("com.selratia.falah_masridi.broadcast.TRACK_CHANGED".equals(action))
            {
                // No-op
            }
            else if ("com.selratia.falah_masridi.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE");
                if (statusName != null)
                    setTrackTitle(statusName);
            }
        }
    }

    /**
     * Brings each track's cache record into line with the files on disk, the cache and download
     * settings, and the player's current state, off the main thread. activity must be set before
     * execute, as the cache connection does; the Boolean result tells onPostExecute whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // private instance variables
        Audio549540 activity;

        // private instance method
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Reads the activity's fields from the background thread.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changes = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Get preferences. First, check to see if we are allowed to cache at all.
                boolean cache = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Go through the list and bring the cache states in line with the current settings.
                    int itemCount = playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++)
                    {
                        AudioItem audioItem = playlist.getItem(ix);
                        if (audioItem != null)
                        {
                            String fullPath = audioItem.uri;
                            boolean playing = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(fullPath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fullPath);
                                // A record marked cached stays so only if caching is allowed and
                                // its file exists; otherwise it is unmarked. A DOWNLOADED record
                                // not yet marked is marked when its file exists, or reset to NONE.
                                if (cacheItem.cached)
                                {
                                    // We either shouldn't be caching or the cached file doesn't exist.
                                    if (!(cache && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.markCached(fullPath, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cache && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.markCached(fullPath, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
                                    changes = true;
                                }

                                // QUEUED records start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; PLAYING or
                                // STREAMING records for an item that is not the current one become
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start a queued download of a remote item.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !playing))
                                {
                                    // The item is no longer playing.
                                    activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // Make sure the current track has the right state.
                            if (isPlayingPlaylist && playing)
                            {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays, PAUSED while it is paused, and is left unchanged
                                // otherwise by the continue.
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fullPath, playState);
                                changes = true;
                            }
                        }
                    }
                }
                else
                {
                    // Go through the list and bring the cache states in line with the current settings.
                    int itemCount = playlist.size();
                    // Without the audio service only the cached and DOWNLOADED checks run; no play
                    // states are touched.
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++)
                    {
                        AudioItem audioItem = playlist.getItem(ix);
                        if (audioItem != null)
                        {
                            String fullPath = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fullPath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fullPath);
                                if (cacheItem.cached)
                                {
                                    if (cache && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.markCached(fullPath, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cache && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.markCached(fullPath, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Reports true if any record was changed by the loop.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolValue = (Boolean)result;
            // The redraw is skipped after a cancel or when nothing changed.
            if (!isCancelled() && boolValue && activity.recyclerView != null)
            {
                // Update the displayed items in the RecyclerView with the new states.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selratia.falah_masridi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's load, expand, save and error broadcasts and installs a newly loaded
     * or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle intent after broadcast.
            String action = intent.getAction();

            if ("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Get the repeat mode and shuffle mode first.
                boolean playlistServiceEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Playlist loaded, so get it.
                Playlist newPlaylist = Audio549540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // Set the repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing carries the service's current track over into the new list when both
                    // hold the same tracks.
                    syncServicePlaylist(playlist);

                    // Refresh the listview.
                    refreshTrackList();

                    // Set the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Cache the newly-loaded playlist.
                    savePlaylist();

                    // Point the AudioService at the new playlist.
                    if (playlistServiceEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the display.
                    refreshControls();
                    // A paused service on this list restarts the blink timer after the controls
                    // are refreshed.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist in place.
                expandPlaylist();
            }
            else if ("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded list, without the save; the manager was asked to save
                // after expanding in expandPlaylist.
                boolean playlistServiceEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Playlist expanded, so get it.
                Playlist newPlaylist = Audio549540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // Set the repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    // Refresh the listview.
                    refreshTrackList();

                    // Set the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Point the AudioService at the new playlist.
                    if (playlistServiceEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selratia.falah_masridi.Audio549540.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus playlistStatus;
                String playlistStatusString = intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    // The STATUS extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING
                    // hides the spinner, and loading and saving errors leave it as it is.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the AudioService, carrying over its current track
    // when the service holds the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the playlist field to newPlaylist before calling. So the isEqualTo
        // check compares the service list with the list being installed. A service list holding
        // different tracks is left in place and the method returns without touching the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Use the service playlist's current index. As a failover, find the track by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 5 but item 5 is not the
                    // service's current item, so the new list is searched by item and then by uri;
                    // a result of -1 leaves the new list's current index as it was.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service's player state is copied into the installed list, and
                // savePlaybackState later stores it by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the playlist reference in AudioService.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set in onCreate and used by onStart and onStop for every receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    // private methods
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "Intro" with artist "Band" gives "Intro (Band)". Album, artist and year
        // appear in that order, separated by commas. A shareable item adds a space and its
        // uri.
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // Check for other metadata we can use.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean trackHasAlbum = (album != null && album.length() > 0);
                boolean trackHasArtist = (artist != null && artist.length() > 0);
                boolean trackHasYear = (year != null && year.length() > 0);
                boolean hasMetadata = trackHasAlbum || trackHasArtist || trackHasYear;

                // Example: title "Intro" with album "A" and year "1999" but no artist gives "Intro
                // (A, 1999)".
                if (hasMetadata)
                {
                    title += " (";
                    if (trackHasAlbum)
                    {
                        title = title + album;
                        if (trackHasArtist)
                            title = title + ", " + artist;
                        if (trackHasYear)
                            title = title + ", " + year;
                    }
                    else if (trackHasArtist)
                    {
                        title = title + artist;
                        if (trackHasYear)
                            title = title + ", " + year;
                    }
                    else if (trackHasYear)
                        title = title + year;
                    title += ")";
                }

                if (!audioItem.isWebLink())
                    nowPlaying = title;
                else
                {
                    // If there's a title, append a space to it.
                    if (title.length() > 0)
                        title += " ";
                    nowPlaying = title + audioItem.uri;
                }
            }
            else
            {
                // An item with no title falls back to its uri. Without either, the text is
                // empty.
                String from7 = audioItem.uri;
                if (from7 != null && from7.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }

        // The text, even when empty, is always passed through the listening_to string.
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean canWriteSettings()
    {
        // If Android version is 23 (Marshmallow) or later we need to ask for permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Created on each cache-service connection and cancelled and cleared in onStop.
     */
    private Audio549540.CacheSyncTask cacheSyncTask;

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int settingType)
    {
        int resId;
        // Accepts the setting types 1, 2 and 4 used by setSoundFromItem; any other value throws,
        // including 3, which requestSetSound maps to 4 before calling.
        switch (settingType)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }

        return getString(resId);
    }

    /**
     * The track-info dialog fields below are filled by the metadata callbacks, shown by
     * onPrepareDialog and saved and restored across recreation.
     */
    private View trackInfoView;
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; null when no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingMetadataTask;
    int trackInfoScrollY;

    /**
     * Declared volatile so a read on any thread sees the latest write; isNewStreamUri compares
     * stream uris against this single value.
     */
    volatile String lastBadStreamUri;

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    private void hideRefreshProgress()
    {
        // Collapsing the refresh action view also clears progressPending, so a later menu build
        // does not restart it.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    private boolean isNewStreamUri(String uri)
    {
        // A null uri is never new, so it is never queried.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String cacheFile)
    {
        // The file is looked for at the path the cache service gives for the name; a null or empty
        // name, or no bound service, counts as missing.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(audioCacheService.getFilePath(cacheFile)).exists();
    }

    private void applyThemeColor(int color)
    {
        // With -1, the active color comes from the toolbar theme; if no toolbar theme is set it
        // keeps its previous value, starting at 0xDFFFFFFF.
        if (color == -1)
        {
            // Use the Toolbar theme to generate the foreground color.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
        {
            activeColor = color;
        }

        // The inactive color equals the active one unless a toolbar theme exists to derive a
        // dimmer variant from.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        // Play/pause.
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);

        // Current position.
        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        // Previous.
        ImageView img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Next.
        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle.
        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Repeat.
        img = findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * -1 until onCreate fetches the theme color.
     */
    int themeColor = -1;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Runs after the audio service binds: refreshes the controls, shares one playlist between
     * activity and service, and starts any requested track.
     */
    private void onAudioServiceConnected()
    {
        refreshControls();

        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        {
            if (blinkTimer != null)
                blinkTimer.start();
        }

        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service list with tracks is adopted only when it holds the same tracks; an empty
            // or missing one is replaced by this activity's list.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // Use the service's playlist if it holds the same tracks.
                if (playlist.matches(servicePlaylist))
                {
                    // After this, the activity and the service hold the same object, so index
                    // changes made through either are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                // Service playlist is empty.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
            }

            // Start a requested track.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack)
            {
                playTrack(0);
                playFirstTrack = false;
            }
        }

        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void refreshControls()
    {
        // The seek bar is looked up again on every refresh, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The seek bar range is the track duration in milliseconds, so positions from
                    // the service can be set directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service when no title view is cached yet or the
                    // title still reads no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Get the current title from the Service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String time;
                    // A position of -1 shows as 0:00; the duration below follows the same rule.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    progress = audioService.getDuration();
                    if (progress != -1)
                        time = TimeFormatter.format(progress);
                    else
                        time = "0:00";
                    setTotalTimeText(time);

                    // Start the updater. Progress is in MILLISECONDS.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on each refresh; only changes made by the user seek,
                // and only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If this was a user-initiated action (as opposed to
                        // programmatic), jump to the specified position.
                        if (fromUser && audioService != null)
                        {
                            // If requested progress corresponds to currently-selected item, jump.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or a different list, the controls show the stopped state with
                // no_track and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // The local current index is set first, even when the service is not bound.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is taken from the adapter by index; no adapter or no item means nothing is
        // sent.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            // In any case set the playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.selratia.falah_masridi.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clear the reference to force a refresh.
            titleView = null;

            // When not yet bound, the play intent is also used to bind; serviceBinding stops
            // onStart from binding a second time.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshControls();
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service holds this list.
        playing = playing && isPlayingThisPlaylist();

        // Show either the play or the pause button.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void requestSetSound(int type, int index)
    {
        // Both values are stored first so the rationale dialog and onRequestPermissionsResult can
        // use them; the sound type is also the permission request code.
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the user confirms before the system prompt;
            // declining or cancelling clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which still equals the type unless
                                // it was reset.
                                ActivityCompat.requestPermissions(Audio549540.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // With the permission already held the sound is set at once, mapping type 3 to setting
            // type 4, and the pending values are cleared.
            switch (type)
            {
                case 1:
                    setSoundFromItem(index, 1);
                    break;

                case 2:
                    setSoundFromItem(index, 2);
                    break;

                case 3:
                    setSoundFromItem(index, 4);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file; a max age of 0 versus 86400000 ms is passed on
     * as given, and the outcome comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Build the intent.
        Intent serviceIntent = new Intent("com.selratia.falah_masridi.Audio549540.PlaylistManager.action.LOAD", null, this, Audio549540_PlaylistManager.class);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549540_playlist.json");
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist()
    {
        // Build the intent.
        Intent serviceIntent = new Intent("com.selratia.falah_masridi.Audio549540.PlaylistManager.action.SAVE", null, this, Audio549540_PlaylistManager.class);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549540_playlist.json");

        // Store the current playlist in PlaylistManager.
        Audio549540_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view is found, so it is still saved and
        // restored.
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Called by the stream path in onPrepareDialog when a stream already failed, with the empty
     * info; fills the track-info fields from the item and stream data and shows dialog 2 on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Task and item are cleared at once; the dialog work is posted.
        this.pendingMetadataTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Delete the progress dialog.
                    removeDialog(3);

                    // Build description and show it.
                    String separator = System.getProperty("line.separator");
                    String title;
                    String description;
                    // The empty info is compared by reference; null or that instance shows only
                    // the item's title and an empty stream description.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        title = audioItem.title;
                        description = "";
                    }
                    else
                    {
                        // If they gave us a valid title, show it on the dialog.
                        if (trackInfo.getSongTitle().length() > 0)
                            title = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        else
                            title = audioItem.title;

                        // A nonzero status shows as online.
                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The description is five lines joined by the system line separator:
                        // status, current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        description = status + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Compose additional fields for shoutcast description.
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                    isNewStreamUri(audioItem.uri);
                }

            });
        }
    }

    private void showRefreshProgress()
    {
        // When the menu is not built yet, the request is remembered in progressPending and
        // onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void expandPlaylist()
    {
        // Build the intent.
        Intent serviceIntent = new Intent("com.selratia.falah_masridi.Audio549540.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio549540_PlaylistManager.class);

        // Set expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio549540/playlist_992030_841869_549540";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Set the owning class name.
        expander.ownerClassName = getClass().getName();

        // Store it in the manager.
        Audio549540_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549540_track_files);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549540_track_titles);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549540_track_descriptions);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549540_track_types);
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", "Audio549540_playlist.json");

        // Set the SaveAfterExpanding flag so the list will be saved.
        serviceIntent.putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Show the refresh ActionView.
        showRefreshProgress();
    }

    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as context and both listeners; later
        // calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549540));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to last location.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState, 0 when none
            // was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start the requested track, or the first one, unless the service is busy with this list.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistEqualsService = playlist.matches(audioService.getPlaylist());
                // Example: a requested track starts only when the service is stopped, or paused on
                // a different list; either way autoPlayTrack is reset to -1 so it is used once.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEqualsService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (playFirstTrack)
            {
                boolean playlistEqualsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEqualsService))
                    playTrack(0);
            }
            else
                return;

            playFirstTrack = false;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by this activity; after onAudioServiceConnected it may be the same object
     * the service holds.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            playlistMode = null;

        // The playlist and service fallbacks are reached only when no preferences object is
        // available.
        if (playlistMode == null)
        {
            // Try to get it from the Playlist, if available.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes are stored in this named preferences file, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("com.selratia.falah_masridi.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playerState name and current index are saved with the list position;
                        // commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private void setCurrentTimeText(String currentTime)
    {
        // The current-time view is cached on first use; stopTitleBlink and the blink timer depend
        // on this field.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTimeStr)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeStr);
    }

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setSoundFromItem(int index, int settingType)
    {
        // Make sure we're mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Not mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(settingType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item in the playlist.
        String soundTypeLabel;
        AudioItem selectedItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
                selectedItem = playlist.getItem(index);

            if (selectedItem != null)
            {
                // Don't allow setting a live stream as the sound.
                if (selectedItem.type.isLiveStream())
                {
                    soundTypeLabel = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(settingType));
                    Toast.makeText(this, soundTypeLabel, Toast.LENGTH_LONG).show();
                    return;
                }

                // Make sure we're not trying to set the ringtone on a phone with no telephony.
                if (!hasTelephony() && settingType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Create the Intent to call SetRingtoneService.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                // Pass the item, its folder and the sound type.
                ringtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                // The service receives the item, the playlist folder and the setting type; its
                // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                ringtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", settingType);
                startService(ringtoneIntent);
            }
            else
                // Selected item is unexpectedly null. Show error toast.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            // Playlist is null. Show error toast.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String msg)
    {
        // Get and show the Toast.
        if (msg != null && msg.length() > 0)
        {
            // One toast is created and reused, so a new message replaces the shown text instead of
            // queueing another toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            // The local list takes the new mode and is shuffled whenever shuffle is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            // The service's list is shuffled too unless it already has the same order as the local
            // list; with no local list it is shuffled without that check.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
                audioPlaylist.shuffle();
        }

        // Set the icon.
        updateShuffleIcon(mode);

        // Save the mode.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status message.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service gets the mode through its setter, the local playlist through its field.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Set the icon.
        updateRepeatIcon(mode);

        // Save the mode.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status message.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    // Sequential shows the shuffle icon in the inactive color; shuffle keeps the
                    // drawable and tints it active.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void requestWriteSettingsAndSetSound(int type, int index)
    {
        // Stores the sound request before leaving for the system screen, so onActivityResult can
        // finish it under code 50.
        permissionRequestCode = type;
        pendingTrackIndex = index;

        // Ask the user to allow us to write settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Jump to settings app.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.selratia.falah_masridi"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Only ONE_TRACK uses the repeat-one drawable; OFF is tinted inactive,
                    // ALL_TRACKS active.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void stopTitleBlink()
    {
        // Needs the cached current-time view; the text is made visible again so the blink never
        // leaves it hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * serviceBound is true between onServiceConnected and onStop; serviceBinding covers the gap
     * after bindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * -1 in either field means no sound request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Default colors used until applyThemeColor sets them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private PendingTask cacheTask;

    private boolean retainingInstance;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder, whose reference gives the AudioService
            // instance.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Perform the UI-related startup.
            onAudioServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Set the cache index files.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio549540_cache.dat");

            // Bring the cache states in line with the files on disk and the player.
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads its fields.
            cacheSyncTask.activity = Audio549540.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    private boolean progressPending;
    private boolean needRefresh;
    /**
     * Updates the seek bar and current time from the service once a second, rescheduling itself
     * only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int currentPositionMillis = audioService.getPosition();
                if (currentPositionMillis != -1)
                {
                    seekBar.setProgress(currentPositionMillis);
                    setCurrentTimeText(TimeFormatter.format(currentPositionMillis));
                }
                else
                {
                    // A position of -1 is passed to the seek bar as is, and the time text shows
                    // 0:00.
                    seekBar.setProgress(currentPositionMillis);
                    setCurrentTimeText("0:00");
                }

                // Keep chugging. Progress is in MILLISECONDS.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };
    private AudioService audioService;

    // Blinks the current-time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
}
