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
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio549633, each run from the launcher as a user does it, with the app's services
 * running and the media stand-in serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549633Test {

    /** The rows of the playlist once its M3U entry has expanded. */
    private static final int CHIME = 0;
    private static final int RADIO = 1;
    private static final int LOW_TONE = 2;
    private static final int HIGH_TONE = 3;

    /** The app's services, one instance each, as Android keeps them. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent the app started a service with, in order. */
    static final List<Intent> started = new ArrayList<>();
    private static ActivityController<? extends Activity> screen;
    /** The application the services above belong to; each test has its own. */
    private static Application app;
    private static int startId;

    /**
     * Ends the test's screen and services, as the end of the app's process would: else they stay
     * registered with the support library's process-wide LocalBroadcastManager and hear the next
     * test's broadcasts.
     */
    @After
    public void tearDown() {
        if ((screen != null) && !screen.get().isDestroyed()) {
            close();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Opens, from the launcher, the screen with this title or class name, as a user does: the
     * media stand-in serves, the app's services run, and the screen is laid out.
     */
    static Activity open(String name) throws Exception {
        MediaServer.start();
        // Every track "plays" for a minute in Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState("mounted");
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            started.clear();
        }
        // bindService reaches the running service as Android would: the cache service by its
        // intent, the player by any other.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));

        MainActivity launcher = MainActivityTest.launch();
        ListView list = launcher.findViewById(R.id.screen_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String[] screens = app.getResources().getStringArray(R.array.audio_screens);
        for (int i = 0; i < screens.length; i++) {
            if (name.equals(list.getAdapter().getItem(i)) || screens[i].endsWith(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                // Robolectric also lists every start among the starts for a result.
                shadowOf(launcher).getNextStartedActivityForResult();
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
                settle();
                return screen.get();
            }
        }
        throw new AssertionError("The launcher does not list " + name);
    }

    /** Closes the open screen as the back button does. */
    static void close() {
        screen.pause().stop().destroy();
        settle();
    }

    /** The running instance of a service of the app. */
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Runs what the app set going until all is quiet: the intents started for services reach
     * them, the main thread's messages are handled, background work is waited for; then lays the
     * screen out.
     */
    static void settle() {
        // Quiet for ten rounds of 20 ms; half a minute at most.
        for (int quiet = 0, round = 0; (quiet < 10) && (round < 1500); round++) {
            boolean busy = backgroundBusy();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric lists the intents of bindService calls too; those start nothing.
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))
                        || new Intent("com.selratia.falah_masridi.audio.action.START", null, app, AudioService.class).filterEquals(intent)) {
                    continue;
                }
                started.add(intent);
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if ((screen != null) && !screen.get().isDestroyed()) {
            // Laid out as on a phone's screen, so every row of the playlist has its view.
            View root = screen.get().getWindow().getDecorView();
            root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }

    /** True while an AsyncTask or a worker thread (a playlist manager's, the downloader's) runs. */
    private static boolean backgroundBusy() {
        if ((AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor)
                && (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ((looper != Looper.getMainLooper()) && (looper.getThread().getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the rows of the screen's playlist. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /** The view of a row of the screen's playlist. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of the playlist. */
    static void tap(Activity activity, int position) {
        row(activity, position).performClick();
        settle();
    }

    /** Taps a view of the screen. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Chooses an item of the options menu. */
    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The item with this title in the context menu that a long press on a row opens, or null. */
    private static MenuItem contextItem(Activity activity, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the item with this title from a row's context menu. */
    private static void choose(Activity activity, int position, int title) {
        MenuItem item = contextItem(activity, position, title);
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Closes the track-info dialog with its button. Robolectric's showDialog prepares only a
     * dialog it creates, so the closed dialog is also removed: the next showDialog prepares it, as
     * Android does each time.
     */
    private static void closeTrackInfo(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        activity.removeDialog(2);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static AudioService player() {
        return service(AudioService.class);
    }

    /** The shared-text of the activity the screen started last to share. */
    private static String shared(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Activity activity = open("Audio549633");
        assertEquals(activity.getString(R.string.Audio549633_activity_title), activity.getTitle());
        // The M3U entry has expanded into the remote tracks it lists.
        assertEquals(Arrays.asList("Chime", "Stand-in Radio", "Low tone", "High tone"), rows(activity));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATrackTappedOrWithThePlayButton() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, LOW_TONE);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Low tone", player().getCurrentItem().title);
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        menu(activity, R.id.stop);
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Low tone", player().getCurrentItem().title);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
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
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void goesToTheNextAndPreviousTrack() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, LOW_TONE);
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
        assertEquals(60000, bar.getMax());
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30, player().getPosition() / 1000);
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuWhenOpenedAgain() throws Exception {
        Activity activity = open("Audio549633");
        tap(activity, CHIME);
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
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(RADIO).uri =
                "http://127.0.0.1:9/live";
        choose(activity, RADIO, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarm() throws Exception {
        Activity activity = open("Audio549633");
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The first time, through the write-settings and the storage permission steps.
        choose(activity, CHIME, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(activity, CHIME, R.string.audio_context_menu_ringtone));
        assertNotNull(contextItem(activity, CHIME, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void downloadsDeletesAndDownloadsThenPlays() throws Exception {
        Activity activity = open("Audio549633");
        AudioCacheService cache = service(AudioCacheService.class);
        String lowTone = MediaServer.BASE_URL + "tone.wav";
        assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_delete_download));
        assertNull(contextItem(activity, CHIME, R.string.audio_context_menu_download));

        choose(activity, LOW_TONE, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(lowTone).state);
        File file = new File(cache.getFilePath(cache.getCacheItem(lowTone).fileName));
        assertTrue(file.length() > 0);

        choose(activity, LOW_TONE, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache.isFileCached(lowTone));
        assertNull(contextItem(activity, LOW_TONE, R.string.audio_context_menu_delete_download));

        choose(activity, HIGH_TONE, R.string.audio_context_menu_download_and_play);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(MediaServer.BASE_URL + "tone2.wav").state);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("High tone", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared(activity));
        tap(activity, CHIME);
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Chime"), shared(activity));
        choose(activity, LOW_TONE, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Low tone " + MediaServer.BASE_URL + "tone.wav"), shared(activity));
    }

    @Test
    public void refreshesItsExpandablePlaylist() throws Exception {
        Activity activity = open("Audio549633");
        started.clear();
        menu(activity, R.id.refresh);
        assertEquals("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.EXPAND", started.get(0).getAction());
        assertEquals(Arrays.asList("Chime", "Stand-in Radio", "Low tone", "High tone"), rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio549633_PlaylistManager.getStatus(activity));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(activity, HIGH_TONE);
        ShadowToast.reset();
        RecyclerView list = activity.findViewById(R.id.recycler);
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
        Notification playing = shadowOf(player()).getLastForegroundNotification();
        Intent intent = shadowOf(playing.contentIntent).getSavedIntent();
        screen = Robolectric.buildActivity(Audio549633.class, intent).setup();
        settle();
        activity = screen.get();
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    @Test
    public void goesUpToTheLauncher() throws Exception {
        Activity activity = open("Audio549633");
        menu(activity, android.R.id.home);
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
        assertEquals("com.selratia.falah_masridi.Audio549633.PlaylistManager.action.LOAD", started.get(0).getAction());
        for (Intent intent : started) {
            assertFalse(intent.getAction().endsWith(".action.EXPAND"));
        }
    }
}
