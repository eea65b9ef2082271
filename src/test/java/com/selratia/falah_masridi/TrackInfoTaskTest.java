/*
 * Runs the three track-info tasks against real or registered sources and checks what reaches their
 * listener. A Recorder serves as both listener types and keeps every report in order; finish waits
 * for a task's background work and then idles the main looper, where AsyncTask delivers its
 * result. The stream tests read from the local media server or from a one-page server made in the
 * test; the tag tests answer from metadata registered with Robolectric's
 * ShadowMediaMetadataRetriever.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.selratia.falah_masridi.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a task reports. */
    static class Recorder implements StreamInfoTask.TrackListener, TrackInfoCallback {
        /**
         * Holds TrackInfo2 and TrackInfo objects as they arrive and errors as code:uri strings, so
         * a test can compare the whole list at once.
         */
        final List<Object> reports = new ArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            reports.add(trackInfo);
        }

        @Override
        public void onError(String uri, int code) {
            reports.add(code + ":" + uri);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            reports.add(trackInfo);
        }
    }

    /** Waits for the started task's background work, then runs what it posted to the main thread. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground has returned; the result is then posted to the main looper,
        // not yet delivered.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesEachField() throws Exception {
        // Does nothing if the server is already running in this process.
        MediaServer.start();
        Recorder recorder = new Recorder();
        finish(new StreamInfoTask(recorder).execute("http://127.0.0.1:8765/live.wav"));
        // Exactly one report, and it must be the parsed status, not an error.
        assertEquals(1, recorder.reports.size());
        TrackInfo2 info = (TrackInfo2) recorder.reports.get(0);
        assertEquals("Stand-in Radio - Morning Song", info.getSongTitle());
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void pageThatIsNoStatusPageGivesErrorWithCodeAndStreamUri() throws Exception {
        final String page = "<html><body>No such stream</body></html>";
        // Port 0 lets the system pick a free port, so this server never clashes with the media
        // server on 8765.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Recorder recorder = new Recorder();
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            finish(new StreamInfoTask(recorder).execute(stream));
            // The error carries the code and the stream URL as it was passed in, and nothing else
            // is reported.
            assertEquals(List.of(StreamInfoTask.NOT_A_STATUS_PAGE + ":" + stream), recorder.reports);
        } finally {
            // Stops at once, without a grace period for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetAndOfAFileReachTheCallback() throws Exception {
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen zero bytes are enough: the shadow retriever answers from the metadata
            // registered below, keyed by data source, not from the file's contents.
            out.write(new byte[16]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // This key is the descriptor with offset 0 and the file's full length, matching the
        // AssetFileDescriptor built above.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "File Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
        String url = "http://127.0.0.1:8765/tone.wav";
        // A URL source is keyed with its request headers, here an empty map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        Recorder recorder = new Recorder();
        // Run one after another, so reports 0, 1 and 2 come from the asset, the path and the URL.
        finish(new AssetInfoTask(recorder).execute(asset));
        finish(new FileInfoTask(recorder).execute(path));
        finish(new FileInfoTask(recorder).execute(url));

        assertEquals(3, recorder.reports.size());
        TrackInfo fromAsset = (TrackInfo) recorder.reports.get(0);
        assertEquals("Asset Artist", fromAsset.artist);
        assertEquals("Asset Album", fromAsset.album);
        assertEquals("2001", fromAsset.year);
        TrackInfo fromFile = (TrackInfo) recorder.reports.get(1);
        assertEquals("File Artist", fromFile.artist);
        // No album was registered for the path, so a missing tag stays null.
        assertNull(fromFile.album);
        assertEquals("2002", fromFile.year);
        assertEquals("Remote Album", ((TrackInfo) recorder.reports.get(2)).album);
        file.delete();
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        MediaServer.start();
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        // Its work is done, but the result has not reached the main thread yet.
        task.execute("http://127.0.0.1:8765/live.wav").get();
        // AsyncTask checks for cancellation before onPostExecute and calls onCancelled instead, so
        // the posted result never reaches the recorder.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recorder.reports.size());
    }
}
