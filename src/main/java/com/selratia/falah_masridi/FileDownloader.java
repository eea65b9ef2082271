/*
 * Downloads one URL per queued intent to a file on the service's worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and hands a ProgressListener to
 * FileFetcher.fetch. The listener broadcasts progress and returns the cancel flag. Cancel intents
 * are acted on in onStartCommand on the main thread, which matches them against the volatile
 * sourceUri and timestamp of the running download, sets both cancelled flags, broadcasts CANCELLED
 * and stops the service. Every broadcast carries the request intent's extras so receivers can tell
 * requests apart.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The running download's timestamp and source URI are written by the worker thread and read by
     * onStartCommand to decide whether a cancel request applies.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile String sourceUri;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Holds the current download's listener so onStartCommand and onDestroy can flag it; each
     * download replaces it.
     */
    ProgressListener progressListener;

    /**
     * Returns null when the URL or path is null or the fetch throws IOException; otherwise returns
     * the target file, which need not be complete if the fetch stopped early.
     */
    private File downloadFile(String url, String pathName, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent) {
        if (url != null && pathName != null) {

            File file = new File(pathName);
            // A directory target gets a file name guessed from the URL alone, and an exception is
            // thrown if none can be made.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(url, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // With overwrite false an existing file is returned without fetching or a DOWNLOADING
            // broadcast, yet onHandleIntent still broadcasts DOWNLOADED for it.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                    createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting one release undoes the acquire, and the finally
                    // block releases only a held lock, so the lock does not outlive this call.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring is unsupported the exception is logged and the download
                        // goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPath = file.getAbsolutePath();
                broadcastDownloading(url, toPath, requestIntent);

                // The listener gets its own copy of the request intent; storing it in the field
                // lets a cancel reach it mid-fetch.
                progressListener = new ProgressListener(url, new Intent(requestIntent));
                // Blocks until the fetch ends; the listener supplies the buffer size, receives the
                // total and returns the cancel flag from each progress report.
                FileFetcher.fetch(url, file, acceptHeader, unacceptableMimeTypes, progressListener);

                return file;

            } catch (IOException e) {
                e.printStackTrace();
                // The ERROR broadcast carries the exception's message, and null is returned so no
                // DOWNLOADED follows.
                broadcastError(url, e.getMessage(), requestIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each helper copies the request extras before putting its own, so its FROM_URI and other keys
     * override request extras of the same name.
     */
    private void broadcastDownloading(String url, String filename, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", url);
        intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String url, String filename, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", url);
        intent.putExtra("com.selratia.falah_masridi.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Total is zero until the fetcher calls setTotalBytes.
     */
    private void broadcastProgress(String url, long progress, long total, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", url);
        intent.putExtra("com.selratia.falah_masridi.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.selratia.falah_masridi.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String errorMessage, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", url);
        intent.putExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String url, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.falah_masridi.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.selratia.falah_masridi.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts for one download.
     */
    private final class ProgressListener implements FileFetcher.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Set by onStartCommand or onDestroy; once true, progress broadcasts stop and
         * reportProgress returns true.
         */
        boolean cancelled;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        final public boolean reportProgress(long bytesDownloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        final public int getBufferSize() {
            // For 104,857,600 total bytes 5% is 5,242,880, which is used; for 10,485,760 bytes it
            // is 524,288, so the 2,097,152 floor wins, as it does while the total is still zero.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the service cancelled so a running fetch's listener reports cancellation.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already handled in onStartCommand.
        if ("com.selratia.falah_masridi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields so cancel requests can be matched; a missing timestamp stays 0, which
        // matches any cancel.
        sourceUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.selratia.falah_masridi.extra.TIMESTAMP", 0);
        String pathName = intent.getStringExtra("com.selratia.falah_masridi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.selratia.falah_masridi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.selratia.falah_masridi.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.selratia.falah_masridi.extra.OVERWRITE", true);

        // Missing URI or path yields an ERROR broadcast and no download.
        if ((sourceUri == null) || (pathName == null)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File file = downloadFile(sourceUri, pathName, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download never broadcasts DOWNLOADED
            // even when a file was returned.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            }
            else if (file != null) {
                broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.selratia.falah_masridi.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.selratia.falah_masridi.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.selratia.falah_masridi.extra.TIMESTAMP", 0);
                // With a running timestamp of 1000, a cancel stamped 900 is ignored as older,
                // while 1000 or 1200 is accepted; a zero on either side always passes.
                boolean timestampIsValid = (intentTimestamp == 0) || (timestamp == 0) || (intentTimestamp >= timestamp);
                // A null FROM_URI cancels whatever is running; an empty string never matches;
                // otherwise it must equal the current source URI.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && timestampIsValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    // Stopping leads to onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to the superclass and are queued, which is why onHandleIntent
        // returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }
}
