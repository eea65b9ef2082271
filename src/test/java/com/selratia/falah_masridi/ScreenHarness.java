package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screens' tests share: a screen opened from the launcher as a user does it, with the
 * app's services running and the media stand-in serving the remote tracks, and the user's taps and
 * choices on it. Tests extend it for its tearDown.
 */
class ScreenHarness {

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
                return start(intent);
            }
        }
        throw new AssertionError("The launcher does not list " + name);
    }

    /** Starts the screen this intent names, as Android does, and lets it settle. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        settle();
        return screen.get();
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

    static AudioService player() {
        return service(AudioService.class);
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

    /** The item of a row of the screen's playlist. */
    static AudioItem item(Activity activity, int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Taps a row of the playlist. */
    static void tap(Activity activity, int position) {
        row(activity, position).performClick();
        settle();
    }

    /** Taps a view of the screen. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Chooses an item of the options menu. */
    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The item with this title in the context menu that a long press on a row opens, or null. */
    static MenuItem contextItem(Activity activity, int position, int title) {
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
    static void choose(Activity activity, int position, int title) {
        MenuItem item = contextItem(activity, position, title);
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Closes the track-info dialog with its button. Robolectric's showDialog prepares only a
     * dialog it creates, so the closed dialog is also removed: the next showDialog prepares it, as
     * Android does each time.
     */
    static void closeTrackInfo(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        activity.removeDialog(2);
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Opens the screen from the launcher, taps its first row, and checks that the player plays
     * that item and the screen shows it; then chooses "Track info" from the row's context menu and
     * checks that the dialog shows the item's title and description (for a live stream, the title
     * now playing from its server's status page, and the stream's figures). The dialog stays open.
     */
    static Activity playFirstTrackAndShowItsInfo(String name) throws Exception {
        Activity activity = open(name);
        AudioItem first = item(activity, 0);
        assertNotNull(name, first);
        tap(activity, 0);
        assertTrue(name, player().isPlaying());
        assertEquals(name, first.title, player().getCurrentItem().title);
        assertEquals(name, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(name, first.title, text(activity, R.id.track_title));

        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(name + ": the track-info dialog shows",
                (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null));
        String title = dialogText(R.id.title_text);
        if (first.type.isLiveStream()) {
            assertTrue(name + ": " + title, title.startsWith(first.title));
            assertTrue(name + ": " + title, title.endsWith("Stand-in Radio - Morning Song"));
            assertEquals(name, View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertTrue(name, dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        }
        else {
            assertEquals(name, first.title, title);
        }
        assertEquals(name, first.description, dialogText(R.id.description_text));
        return activity;
    }
}
