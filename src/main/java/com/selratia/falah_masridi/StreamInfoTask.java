package com.selratia.falah_masridi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, the "7.html" page at the root of the stream's server
 * (SHOUTcast v1), and parses it into a TrackInfo2. The page's body is one line:
 * current listeners, online status, peak listeners, max listeners, unique listeners, bitrate,
 * title now playing.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /** The page came but is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched; there is no page text. */
    public static final int FETCH_FAILED = -2;
    /** The page is a status line, but one of its numbers is not a number. */
    public static final int BAD_NUMBER = -3;

    /**
     * Receives the stream's status, or the stream URI it was asked for and an error code, on the
     * main thread.
     */
    public interface TrackListener {
        void onTrackInfo(TrackInfo2 trackInfo);

        void onError(String uri, int code);
    }

    private final TrackListener listener;
    private String uri;
    private int errorCode;

    public StreamInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // The server gives the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                html = Playlist.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = FETCH_FAILED;
            return null;
        }
        String page = html.toLowerCase();
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        String[] values = start < 0 || end < start ? new String[0]
                : html.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        try {
            return new TrackInfo2(values[6], number(values[1]), number(values[0]), number(values[4]),
                    number(values[2]), number(values[3]), number(values[5]));
        } catch (NumberFormatException e) {
            errorCode = BAD_NUMBER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (trackInfo != null) {
            listener.onTrackInfo(trackInfo);
        } else {
            listener.onError(uri, errorCode);
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}
