/*
 * Tests the audio cache service under Robolectric against the local stub media server: a download
 * that stores a file a later service still finds, an HTML answer that ends in an error, a delete,
 * and an autoplay intent sent once the file is in. Each test first sends a request with download()
 * or onStartCommand, then drains the started-service queue with runStartedServices so intent
 * services do their work and local broadcasts arrive, and only then asserts. Every service built
 * is kept in controllers, so tearDown can destroy each one.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A track the stub server serves as an audio file; PAGE is an HTML page, which the cache must
     * not store as a track.
     */
    private static final String TRACK = MediaServer.BASE_URL + "tone.wav";
    private static final String PAGE = MediaServer.BASE_URL + "7.html";
    /**
     * Every service in a test opens this same cache file, so a second service can read what the
     * first one saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private Application app;
    /**
     * Holds each controller built, in order; index 0 is the service made in setUp.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // The maps are static: a map left by an earlier test would stand for a saved one.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        service = open(createCacheService());
    }

    /** Destroys the cache services, whose receivers would otherwise hear the next test's broadcasts. */
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private AudioCacheService createCacheService() {
        // create() runs the service's onCreate before the instance is handed back.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Opens the shared cache file on the service, as a screen does once bound. */
    private AudioCacheService open(AudioCacheService cacheService) throws Exception {
        cacheService.switchFile(CACHE_FILE);
        // Runs any services already started, so the service is settled before a test sends
        // requests.
        runStartedServices(cacheService);
        return cacheService;
    }

    /** Sends the screens' DOWNLOAD request, with an autoplay intent when one is given. */
    private void download(String uri, PendingIntent autoPlayIntent) {
        Intent intent = new Intent("com.selratia.falah_masridi.AudioCache.action.DOWNLOAD", null, app,
            AudioCacheService.class);
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", uri);
        // The flag is always sent, false when no intent is given, so the service never sees it
        // missing.
        intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY", autoPlayIntent != null);
        if (autoPlayIntent != null) {
            intent.putExtra("com.selratia.falah_masridi.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // Called on the test's own instance rather than through startService, so the request
        // changes the state the test later asserts on.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Runs the services started so far as Android would, until none is left: requests to the
     * cache service go to the one given, the other (intent) services do their work here, and the
     * local broadcasts are delivered after each.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices(AudioCacheService cacheService) throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached by reflection with
        // setAccessible.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idles once first, so work already posted to the main thread runs and can queue more
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call pops the oldest queued start; the loop also runs services started by the ones
        // it has just run, and ends when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            }
            else {
                // A fresh worker is built with the intent for each request and destroyed after it,
                // as Android does with an intent service.
                ServiceController<IntentService> worker =
                    Robolectric.buildService((Class<IntentService>) type, intent).create();
                handle.invoke(worker.get(), intent);
                worker.destroy();
            }
            // Delivers what the last request posted, such as broadcasts whose receivers may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadStoresTheFileAndANewServiceStillFindsIt() throws Exception {
        download(TRACK, null);
        runStartedServices(service);

        CacheItem item = service.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getFilePath(TRACK));
        // The stored file must match the stub server's source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone.wav").toPath()), Files.readAllBytes(file.toPath()));

        // A new service in a new process: only what was saved is left.
        controllers.remove(0).destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService second = open(createCacheService());
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(TRACK).state);
        assertTrue(second.isFileCached(TRACK));
        assertEquals(file.getPath(), second.getFilePath(TRACK));
        assertTrue(file.exists());
    }

    @Test
    public void anHtmlAnswerEndsInAnErrorAndNoFile() throws Exception {
        download(PAGE, null);
        runStartedServices(service);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(PAGE).state);
        assertFalse(service.isFileCached(PAGE));
        // getFilePath still gives a path for a URI that was never stored.
        assertFalse(new File(service.getFilePath(PAGE)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheItemsState() throws Exception {
        download(TRACK, null);
        runStartedServices(service);
        File file = new File(service.getFilePath(TRACK));
        assertTrue(file.exists());

        Intent delete = new Intent("com.selratia.falah_masridi.AudioCache.action.DELETE", null, app,
            AudioCacheService.class);
        delete.putExtra("com.selratia.falah_masridi.extra.FROM_URI", TRACK);
        service.onStartCommand(delete, 0, 2);
        // The file is deleted off the main thread; the result comes back on it.
        for (int i = 0; (i < 500) && service.isFileCached(TRACK); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isFileCached(TRACK));
        // After a delete the item goes back to READY, not ERROR.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntentWhenTheFileIsIn() throws Exception {
        final List<Boolean> fileInWhenSent = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records, at the moment of the broadcast, whether the file is already on disk.
                fileInWhenSent.add(new File(service.getFilePath(TRACK)).exists());
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent autoPlayIntent = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);

        download(TRACK, autoPlayIntent);
        // Before the started services run, idling alone must send no autoplay broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fileInWhenSent.size());
        runStartedServices(service);

        assertEquals(List.of(true), fileInWhenSent);

        // Asked again, with the file in already: it plays at once, with no new download.
        download(TRACK, autoPlayIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true), fileInWhenSent);
        // The second request starts no service, so nothing is downloaded again.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
