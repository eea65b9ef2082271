/*
 * Stand-in for the internet media server the playlists point at: a small HTTP server on
 * http://127.0.0.1:8765/ that serves the files of stubs/media/ by path (the remote audio files,
 * the live stream, its status page 7.html and the M3U list that expands). Tests and the app's
 * start call start(); run it alone with main().
 */
package com.selratia.falah_masridi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/** Serves a folder's files over HTTP on 127.0.0.1:8765, with a content type by extension. */
public final class MediaServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    /** Every answer names the folder served, so a second start can tell whose server holds the port. */
    private static final String FOLDER_HEADER = "X-Media-Folder";

    private static HttpServer server;

    private MediaServer() {
    }

    /**
     * Starts serving stubs/media/ (or the folder in the system property {@code media.dir}) unless
     * it is already served on the port, by this process or another one. Fails when the port is
     * held by something else.
     */
    public static synchronized void start() throws IOException {
        start(new File(System.getProperty("media.dir", "stubs/media")));
    }

    static synchronized void start(File dir) throws IOException {
        final File folder = dir.getCanonicalFile();
        if (server != null) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", exchange -> serve(folder, exchange));
            http.start();
            server = http;
        }
        catch (BindException e) {
            if (!folder.getPath().equals(folderServed())) {
                throw new IOException("Port " + PORT + " is held by a server not serving " + folder, e);
            }
        }
    }

    /** The folder served by the server on the port, or null when it does not say. */
    private static String folderServed() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL).openConnection();
            connection.setRequestMethod("HEAD");
            try {
                connection.getResponseCode();
                return connection.getHeaderField(FOLDER_HEADER);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set(FOLDER_HEADER, folder.getPath());
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!found || !(head || "GET".equals(exchange.getRequestMethod()))) {
                exchange.sendResponseHeaders(found ? 405 : 404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
            }
        }
        finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m3u": return "audio/x-mpegurl";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /** Runs the server alone: {@code java ... MediaServer [folder]}; stop it with Ctrl-C. */
    public static void main(String[] args) throws IOException {
        File folder = new File((args.length > 0) ? args[0] : System.getProperty("media.dir", "stubs/media"));
        start(folder);
        System.out.println("Serving " + folder.getCanonicalPath() + " at " + BASE_URL);
    }
}
