/*
 * Drives each numbered playlist manager through a LOAD of a missing file, an EXPAND that saves, a
 * fresh LOAD, a stale LOAD and an EXPAND after CANCEL. create() builds a manager from its class
 * name and registers a receiver that turns each of its broadcasts into a string in received.
 * handle() calls onHandleIntent directly and then idles the main looper so those broadcasts arrive
 * before they are checked. The managers' static playlist accessors have different names, so
 * staticMethod finds them by signature. A second test sends CANCEL while an EXPAND waits on a
 * local HTTP server that replies only when released.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.falah_masridi.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The twenty playlist managers: LOAD, EXPAND, SAVE and CANCEL, each checked through the status the
 * manager stores and the broadcasts it sends. The expansion uses 537's arrays (an M3U list on the
 * media stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each number n selects the class Audio549n_PlaylistManager and the action, broadcast and
     * preference names that create, intent and status build from it.
     */
    static final String[] NUMBERS = {"534", "535", "537", "538", "539", "540", "541", "542", "543",
        "544", "545", "546", "547", "630", "632", "633", "634", "636", "637", "638"};
    /**
     * Passed as the FILENAME extra of every intent, so every manager reads and writes this one
     * file in the app's files directory.
     */
    static final String FILE = "test_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /** The broadcasts received: "ACTION STATUS", the action without its manager prefix. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void startMediaServer() throws Exception {
        // Runs before each test because the 537 arrays used for EXPAND name an M3U list that
        // MediaServer serves.
        MediaServer.start();
    }

    @Test
    public void loadExpandSaveAndLoadAgainInEveryManager() throws Exception {
        for (String number : NUMBERS) {
            IntentService manager = create(number);
            // The file is deleted at the start of each manager's round, so a file saved by the
            // previous manager cannot turn the first LOAD into a success.
            new File(context.getFilesDir(), FILE).delete();

            // LOAD of a missing file
            handle(manager, intent(number, "LOAD"));
            // The number is each assertion's message, so a failure names the manager.
            assertEquals(number, PlaylistStatus.NOT_FOUND, status(number));
            assertEquals(number, "PLAYLIST_NOT_LOADED NOT_FOUND", last());

            // EXPAND of a placeholder, saved after expanding
            setCurrentPlaylist(number, placeholder());
            // Each extra is the resource id of one of four parallel arrays: files, titles,
            // descriptions and types. The same intent is reused for the cancelled EXPAND at the
            // end.
            Intent expand = intent(number, "EXPAND")
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549537_track_files)
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549537_track_titles)
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549537_track_descriptions)
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549537_track_types)
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // Cleared so the expected list holds exactly this EXPAND's broadcasts in order.
            // Expanded comes first, then saved, and neither carries a STATUS extra, hence "null".
            received.clear();
            handle(manager, expand);
            assertEquals(number, "[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", received.toString());
            assertEquals(number, PlaylistStatus.SAVED, status(number));
            assertTrue(number, new File(context.getFilesDir(), FILE).exists());
            Playlist expanded = getCurrentPlaylist(number);
            assertTrue(number, expanded.size() > 1);

            // a second LOAD finds the file fresh, with the same tracks
            setCurrentPlaylist(number, null);
            handle(manager, intent(number, "LOAD"));
            assertEquals(number, PlaylistStatus.FRESH, status(number));
            assertEquals(number, "PLAYLIST_LOADED null", last());
            Playlist loaded = getCurrentPlaylist(number);
            assertNotNull(number, loaded);
            assertEquals(number, expanded.size(), loaded.size());
            for (int i = 0; i < loaded.size(); i++) {
                // Items are compared index by index, so the loaded order must equal the expanded
                // order as well as the items.
                assertTrue(number, loaded.getItem(i).matches(expanded.getItem(i)));
            }

            // an old file is stale
            Thread.sleep(5);
            handle(manager, intent(number, "LOAD")
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
            assertEquals(number, PlaylistStatus.STALE, status(number));
            assertEquals(number, "PLAYLIST_NOT_LOADED STALE", last());

            // an EXPAND after a CANCEL ends cancelled, with one error
            manager.onStartCommand(intent(number, "CANCEL"), 0, 1);
            // A new placeholder is needed because the earlier EXPAND left the expanded playlist as
            // the current one.
            setCurrentPlaylist(number, placeholder());
            received.clear();
            handle(manager, expand);
            assertEquals(number, "[ERROR CANCELLED_EXPANDING]", received.toString());
            assertEquals(number, PlaylistStatus.CANCELLED_EXPANDING, status(number));
        }
    }

    /** A manager whose expansion fetches its M3U from a server that answers only when told. */
    public static class SlowManager extends Audio549633_PlaylistManager {
        /**
         * Set before the manager runs; the overridden resources answer every array except the
         * types array with this URL.
         */
        static String m3u;

        @Override
        public Resources getResources() {
            // Built from the real assets, display metrics and configuration, so only
            // getStringArray behaves differently.
            return new Resources(super.getResources().getAssets(), super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Every array has one entry: "M3U" for the types id and the slow server's URL
                    // for any other id. The expansion therefore has a single M3U source, whatever
                    // ids the intent carries.
                    return new String[] {(id == R.array.Audio549537_track_types) ? "M3U" : m3u};
                }
            };
        }
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // asked counts down when the server receives the request, and answer releases the server's
        // reply. Together they hold the expansion inside its fetch while CANCEL arrives.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // building the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                // The handler waits at most ten seconds for answer, so a test that fails before
                // releasing it cannot keep the server thread waiting for ever.
                answer.await(10, TimeUnit.SECONDS);
                byte[] body = "http://127.0.0.1:8765/tone.wav\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            catch (Exception e) {
                // On any failure while replying, the exchange is still closed.
                exchange.close();
            }
        });
        slow.start();
        try {
            SlowManager.m3u = "http://127.0.0.1:" + slow.getAddress().getPort() + "/list.m3u";
            // ServiceController.of wraps this very instance, so the manager uses the overridden
            // getResources; create() runs onCreate.
            final SlowManager manager = ServiceController.of(new SlowManager(), null).create().get();
            // The current playlist is static on Audio549633_PlaylistManager, which SlowManager
            // inherits, so it is set there and read back through status("633").
            Audio549633_PlaylistManager.setCurrentPlaylist(placeholder());
            // Only the types extra is needed, since the override gives every other id the same URL
            // array.
            final Intent expand = intent("633", "EXPAND")
                .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549537_track_types);
            // onHandleIntent blocks in the fetch, so it runs on its own thread and leaves the test
            // thread free to send CANCEL.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // Waiting for asked makes sure CANCEL is sent while the fetch is under way, not before
            // it starts.
            assertTrue(asked.await(10, TimeUnit.SECONDS));

            // The order matters: the cancel is sent before the reply is released, so it lands
            // while the expansion is still waiting for the list.
            manager.onStartCommand(intent("633", "CANCEL"), 0, 1);
            answer.countDown();
            // join waits at most ten seconds, after which the stored status is read.
            worker.join(10000);

            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status("633"));
        }
        finally {
            // Counted down again in case an assertion failed before the first countDown, so the
            // server thread is not left waiting.
            answer.countDown();
            slow.stop(0);
        }
    }

    /**
     * Loads the manager class by name, runs its onCreate, and registers a receiver for its five
     * broadcast actions. Each broadcast is recorded as the action without the manager's prefix, a
     * space and the STATUS extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND", or "PLAYLIST_SAVED null"
     * when the extra is absent.
     */
    private IntentService create(String number) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>)
            Class.forName("com.selratia.falah_masridi.Audio549" + number + "_PlaylistManager");
        IntentService manager = Robolectric.buildService(type).create().get();
        final String prefix = "com.selratia.falah_masridi.Audio549" + number + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each manager's prefix contains its number, so a receiver registered for one manager
        // records none of the later managers' broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(prefix.length()) + " "
                    + intent.getStringExtra("com.selratia.falah_masridi.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return manager;
    }

    /**
     * The action is the manager's prefix plus the verb, e.g. "534" and "LOAD" give
     * com.selratia.falah_masridi.Audio549534.PlaylistManager.action.LOAD.
     */
    static Intent intent(String number, String action) {
        return new Intent("com.selratia.falah_masridi.Audio549" + number + ".PlaylistManager.action." + action)
            .putExtra("com.selratia.falah_masridi.PlaylistManager.extra.FILENAME", FILE);
    }

    /** Runs the intent as the manager's worker thread would, and delivers the broadcasts. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod searches only the manager's own class, so that class must declare
        // onHandleIntent. setAccessible is needed because the method is protected in
        // IntentService.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Idling the main looper delivers the local broadcasts queued during the call before the
        // test reads received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    static Playlist placeholder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Test/playlist";
        return expander.build();
    }

    private String last() {
        // With no broadcast received, get(-1) throws and the test fails there.
        return received.get(received.size() - 1);
    }

    private PlaylistStatus status(String number) {
        // Reads the STATUS string the manager stores under its own preferences name; a missing key
        // reads as "UNKNOWN" before valueOf converts it.
        return PlaylistStatus.valueOf(context.getSharedPreferences(
            "com.selratia.falah_masridi.Audio549" + number + ".PlaylistManager", Context.MODE_PRIVATE)
            .getString("STATUS", "UNKNOWN"));
    }

    /** The manager's static setter and getter of its current playlist (their names differ). */
    private static Method staticMethod(String number, boolean setter) throws Exception {
        // Returns the first declared static method that matches. A setter takes exactly one
        // Playlist; a getter takes nothing and returns Playlist. If none matches, the test fails
        // with the manager's number.
        Class<?> type = Class.forName("com.selratia.falah_masridi.Audio549" + number + "_PlaylistManager");
        for (Method m : type.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                && (setter ? (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class)
                           : (m.getParameterCount() == 0 && m.getReturnType() == Playlist.class))) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(number + " has no static playlist " + (setter ? "setter" : "getter"));
    }

    private static void setCurrentPlaylist(String number, Playlist playlist) throws Exception {
        // The target is null because the method is static.
        staticMethod(number, true).invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(String number) throws Exception {
        return (Playlist) staticMethod(number, false).invoke(null);
    }
}
