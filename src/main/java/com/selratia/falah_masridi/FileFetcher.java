package com.selratia.falah_masridi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. A failed or refused download leaves no file behind.
 */
public final class FileFetcher {

    /** Follows a download: its size, its progress, and whether it was cancelled. */
    public interface DownloadListener {
        /** Reports the bytes downloaded so far; returns true when the download was cancelled. */
        boolean reportProgress(long bytesDownloaded);

        /** Tells the size of the download, or -1 when the server does not say. */
        void setTotalBytes(long totalBytes);

        /** How many bytes to download between two progress reports. */
        int getBufferSize();
    }

    private FileFetcher() {
    }

    /**
     * Downloads url into file. The request asks for acceptHeader (when not null); an answer of an
     * error status or of a MIME type in unacceptableMimeTypes fails with an IOException. Progress
     * goes to the listener, and when it says the download was cancelled, the fetch stops and the
     * partial file is deleted.
     */
    public static void fetch(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesDownloaded = 0;
                long lastReport = 0;
                boolean cancelled = false;
                int count;
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytesDownloaded += count;
                    if (bytesDownloaded - lastReport >= listener.getBufferSize()) {
                        lastReport = bytesDownloaded;
                        cancelled = listener.reportProgress(bytesDownloaded);
                    }
                }
                complete = !cancelled && !listener.reportProgress(bytesDownloaded);
            }
            finally {
                if (!complete) {
                    file.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
