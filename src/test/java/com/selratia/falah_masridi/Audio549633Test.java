/*
 * Drives every Audio549633 job through the ScreenHarness helpers, then reads the results back from
 * the screen's views, from player() and from service(). Remote tracks come from MediaServer. Tests
 * that need a server answering in a particular way start a local HttpServer on a free port and
 * point a row's uri at it. The row constants fix the order of the rows after expansion, and the
 * next, previous and current-track assertions depend on that order.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.selratia.falah_masridi.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio549633, each run from the launcher as a user does it, with the app's services
 * running and the media stand-in serving the remote tracks (see ScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549633Test extends ScreenHarness {

    /** The rows of the playlist once its M3U entry has expanded. */
    private static final int CHIME = 0;
    /**
     * The live stream row; the rows after it are the two remote files, tone.wav and tone2.wav.
     */
    private static final int RADIO = 1;
    private static final int LOW_TONE = 2;
    private static final int HIGH_TONE = 3;

    /** The shared-text of the activity the screen started last to share. */
    private static String shared(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each share must be read right
        // after it happens.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        // Opening runs the screen's playlist manager, and its M3U entry yields the four rows
        // checked next.
        Activity activity = open("Audio549633");
        assertEquals(activity.getString(R.string.Audio549633_activity_title), activity.getTitle());
        // The M3U entry has expanded into the remote tracks it lists.
        assertEquals(Arrays.asList("Chime", "Stand-in Radio", "Low tone", "High tone"), rows(activity));
        // Nothing has played yet, so the title shows no_track and the play button, not pause, is
        // visible.
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATrackTappedOrWithThePlayButton() throws Exception {
        Activity activity = open("Audio549633");
        // Tapping a row starts it playing and swaps the play button for pause.
        tap(activity, LOW_TONE);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Low tone", player().getCurrentItem().title);
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        menu(activity, R.id.stop);
        // After stop, play resumes the item that was current, Low tone, not the first row.
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Low tone", player().getCurrentItem().title);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
        // Pausing keeps Chime as the current item, so the play that follows resumes it.
        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Chime", player().getCurrentItem().title);
    }

    @Test
    public void stops() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping also returns the seek bar to 0.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void goesToTheNextAndPreviousTrack() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, LOW_TONE);
        // From row 2 (LOW_TONE), next goes to 3 (HIGH_TONE) and two prevs go to 2 and then 1
        // (RADIO), which still plays.
        click(activity, R.id.next);
        assertEquals("High tone", player().getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Stand-in Radio", player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    @Test
    public void seeksWithTheBar() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is Chime's length in milliseconds, 60000, which is 60 s.
        assertEquals(60000, bar.getMax());
        bar.setProgress(30000);
        // setProgress alone does not count as a user's move; calling the listener with fromUser
        // true makes the screen seek, and settle lets the service act on it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        // 30000 ms is read back as 30 s, and TimeFormatter shows it as 0:30.
        assertEquals(30, player().getPosition() / 1000);
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuWhenOpenedAgain() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
        // Each row pairs a shuffle choice with a repeat choice; repeats holds, at the same index,
        // the RepeatMode each repeat choice must give.
        int[][] choices = {
            {R.id.shuffle_mode_on, R.id.repeat_mode_single},
            {R.id.shuffle_mode_off, R.id.repeat_mode_all},
            {R.id.shuffle_mode_on, R.id.repeat_mode_off},
        };
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < choices.length; i++) {
            menu(activity, choices[i][0]);
            menu(activity, choices[i][1]);
            assertEquals(repeats[i], player().getRepeatMode());
            assertEquals(choices[i][0] == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    player().getShuffleMode());

            // The screen is closed and opened again, then onPrepareOptionsMenu is run by hand so
            // the toolbar menu shows the checks read from the player's kept modes.
            close();
            activity = open("Audio549633");
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(choices[i][0]).isChecked());
            assertTrue(menu.findItem(choices[i][1]).isChecked());
        }
    }

    @Test
    public void showsTrackInfo() throws Exception {
        Activity activity = open("Audio549633");
        // An asset track and a remote file: their tags and the playlist's title and description.
        choose(activity, CHIME, R.string.audio_context_menu_track_info);
        // For the asset, the dialog shows the playlist's title and description.
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("A short chime stored in the app.", dialogText(R.id.description_text));
        closeTrackInfo(activity);
        choose(activity, LOW_TONE, R.string.audio_context_menu_track_info);
        assertEquals("Low tone", dialogText(R.id.title_text));
        closeTrackInfo(activity);

        // A live stream: the status page of its server.
        choose(activity, RADIO, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).endsWith("Stand-in Radio - Morning Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        closeTrackInfo(activity);

        // None can be had when the stream's server is down.
        item(activity, RADIO).uri = "http://127.0.0.1:9/live";
        choose(activity, RADIO, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksABadStatusPageOfAStreamOnlyOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // One comma-free body gives a single value, fewer than seven, so StreamInfoTask
            // reports NOT_A_STATUS_PAGE and the listener keeps the URI as lastBadStreamUri.
            byte[] page = "<html><body>No such stream</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = open("Audio549633");
            item(activity, RADIO).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            choose(activity, RADIO, R.string.audio_context_menu_track_info);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The second time the stream's title and description show at once.
            choose(activity, RADIO, R.string.audio_context_menu_track_info);
            // The server was asked only once: for the kept bad URI the dialog shows the row's own
            // title and description at once.
            assertEquals(1, asked.get());
            assertTrue(dialogText(R.id.title_text).startsWith("Stand-in Radio"));
            assertEquals(item(activity, RADIO).description, dialogText(R.id.description_text));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarm() throws Exception {
        Activity activity = open("Audio549633");
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings refused, the first ringtone request must go through the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The first time, through the write-settings and the storage permission steps.
        choose(activity, CHIME, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Write-settings is allowed before the result comes back, so the screen goes on to the
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission lets the ringtone job run, and settle waits for it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Once granted, at once.
        choose(activity, CHIME, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        choose(activity, LOW_TONE, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Refused for a live stream, and a ringtone on a device without telephony.
        choose(activity, RADIO, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Without telephony, the ringtone entry leaves the context menu while the alarm entry
        // stays.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(activity, CHIME, R.string.audio_context_menu_ringtone));
        assertNotNull(contextItem(activity, CHIME, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void downloadsDeletesAndDownloadsThenPlays() throws Exception {
        Activity activity = open("Audio549633");
        AudioCacheService cache = service(AudioCacheService.class);
        String lowTone = MediaServer.BASE_URL + "tone.wav";
        // Before any download there is nothing to delete, and an asset row offers no download at
        // all.
        assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_delete_download));
        assertNull(contextItem(activity, CHIME, R.string.audio_context_menu_download));

        choose(activity, LOW_TONE, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(lowTone).state);
        // The downloaded file lies at the cache's path for its file name and is not empty.
        File file = new File(cache.getFilePath(cache.getCacheItem(lowTone).fileName));
        assertTrue(file.length() > 0);

        choose(activity, LOW_TONE, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache.isFileCached(lowTone));
        assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_delete_download));

        // Download-and-play plays High tone from the cached file, not as a stream.
        choose(activity, HIGH_TONE, R.string.audio_context_menu_download_and_play);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(MediaServer.BASE_URL + "tone2.wav").state);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("High tone", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelsADownloadUnderWay() throws Exception {
        // The track's server sends its first byte, then the rest only once the download is cancelled.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response declares 2 bytes but sends 1, then holds the second until the cancel
            // broadcast arrives or 10 s pass.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(1);
            exchange.getResponseBody().flush();
            asked.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(2);
            exchange.close();
        });
        server.start();
        // Counts down cancelled when FileDownloader broadcasts CANCELLED, so the server's handler
        // can finish.
        BroadcastReceiver onCancelled = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.countDown();
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter("com.selratia.falah_masridi.FileDownloader.broadcast.CANCELLED");
        // The filter must list the default category, or it would not match the broadcast.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(onCancelled, filter);
        try {
            Activity activity = open("Audio549633");
            AudioCacheService cache = service(AudioCacheService.class);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            item(activity, LOW_TONE).uri = uri;
            assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_cancel_download));

            // Chosen without the harness's settle, which would wait for the download's end: the
            // download is started by hand, and its first byte comes.
            activity.onContextItemSelected(contextItem(activity, LOW_TONE, R.string.audio_context_menu_download));
            assertNotNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_cancel_download));
            // Drains the started services and runs only FileDownloader's start, by hand, with
            // start id 1.
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())) {
                    service(FileDownloader.class).onStartCommand(intent, 0, 1);
                }
            }
            // Waits until the first byte has gone out, so the download is under way.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // Idling the main looper delivers the download's progress, so the cache item shows
            // DOWNLOADING.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
            File file = new File(cache.getFilePath(uri));

            // Cancelling sets CANCELLED and removes the partial file, and the menu offers download
            // again.
            choose(activity, LOW_TONE, R.string.audio_context_menu_cancel_download);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
            assertFalse(file.exists());
            assertFalse(cache.isFileCached(uri));
            assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_cancel_download));
            assertNotNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_download));
        }
        finally {
            // Runs even after a failed assertion, so no receiver or server is left behind for
            // other tests.
            broadcasts.unregisterReceiver(onCancelled);
            server.stop(0);
        }
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, R.id.share);
        // With no current track, the shared text names the app; after a tap it names the track.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared(activity));
        tap(activity, CHIME);
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Chime"), shared(activity));
        choose(activity, LOW_TONE, R.string.audio_context_menu_share);
        // Sharing from a row adds the track's URI after its title.
        assertEquals(activity.getString(R.string.listening_to, "Low tone " + MediaServer.BASE_URL + "tone.wav"), shared(activity));
    }

    @Test
    public void refreshesItsExpandablePlaylist() throws Exception {
        Activity activity = open("Audio549633");
        // Clearing started makes get(0) the first service intent the refresh sends.
        started.clear();
        menu(activity, R.id.refresh);
        assertEquals("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.EXPAND", started.get(0).getAction());
        assertEquals(Arrays.asList("Chime", "Stand-in Radio", "Low tone", "High tone"), rows(activity));
        // After the refresh, the manager's stored status is SAVED and the rows are unchanged.
        assertEquals(PlaylistStatus.SAVED, Audio549633_PlaylistManager.getStatus(activity));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(activity, HIGH_TONE);
        // reset clears the earlier toast, so the null check below only sees toasts shown after it.
        ShadowToast.reset();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the top makes the screen bring row 3 back; its holder exists and is
        // activated because it is the current index.
        list.scrollToPosition(0);
        menu(activity, R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(list.findViewHolderForAdapterPosition(HIGH_TONE).itemView.isActivated());
    }

    @Test
    public void reopensFromThePlaybackNotification() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, LOW_TONE);
        close();
        // The foreground notification's content intent reopens the screen, which shows the playing
        // track and the pause button.
        Notification playing = shadowOf(player()).getLastForegroundNotification();
        Intent intent = shadowOf(playing.contentIntent).getSavedIntent();
        activity = start(intent);
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    @Test
    public void goesUpToTheLauncher() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, android.R.id.home);
        // Up starts MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheExpandedPlaylistFromItsFileWhenOpenedAgain() throws Exception {
        open("Audio549633");
        close();
        started.clear();
        Activity activity = open("Audio549633");
        assertEquals(Arrays.asList("Chime", "Stand-in Radio", "Low tone", "High tone"), rows(activity));
        // The second opening loads the playlist that the first opening saved, and no intent asks
        // for a new expansion.
        assertEquals("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.LOAD", started.get(0).getAction());
        for (Intent intent : started) {
            assertFalse(intent.getAction().endsWith(".action.EXPAND"));
        }
    }
}
