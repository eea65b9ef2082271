package com.selratia.falah_masridi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the repeat and shuffle modes and the play
 * order used in shuffle mode. Playlists are made by {@link PlaylistExpander} (from a screen's
 * resource arrays, expanding M3U sources on a playlist manager's worker thread) or read back by
 * {@link PlaylistLoader} from {@code AudioNNNNNN_playlist.json} in the app's files.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();
    /** The assets' folder that holds the playlists' asset tracks. */
    static final String ASSET_FOLDER = "audio";

    /** Repeat mode; saved by name in the preferences. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Play order; saved by name in the preferences. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Where a playlist comes from: made automatically from a screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The id, {@code "AudioNNNNNN/playlist_992030_841869_NNNNNN"}. */
    public String id;
    public String title;
    /** Asset folder the items' asset paths are relative to; null or empty for the assets' root. */
    public String folder = ASSET_FOLDER;
    /** Class name of the screen that owns the playlist. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state, copied from the service so the rows can show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Values a playlist manager carries over from the base playlist to the expanded one. */
    public String description;
    public String artwork;
    public String creator;
    public String category;

    private final List<AudioItem> items;
    /** Play order in shuffle mode: a permutation of the item indexes. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Nothing to prepare: a playlist is ready when it is built. Kept for the screens' calls. */
    public static void prepare() {
    }

    /**
     * Tells whether a playlist's arrays name a source that expands into more tracks (an M3U
     * entry with a file), so the playlist goes through the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ((TrackType.parse(types[i]) == TrackType.M3U) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The link of the item at the index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The current index, -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the index is the current item's. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Index of the first item that matches, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this link, -1 if none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item in play order. With repeat ONE_TRACK the end of a track keeps the
     * current item; past the last item it wraps only with repeat ALL_TRACKS. With no current item
     * it moves to the first. Returns false when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous item in play order; before the first it wraps only with repeat
     * ALL_TRACKS. With no current item it moves to the first. Returns false when there is nothing
     * to move to.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /** Makes a new random play order that starts with the current item. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < order.length && isValidIndex(currentIndex); i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** True when the other playlist is the same playlist (same id), whatever its state. */
    public boolean matches(Playlist other) {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /** True for the same instance, or a playlist with the same id and the same items in order. */
    public boolean isEqualTo(Object other) {
        return (other == this) || ((other instanceof Playlist) && matches((Playlist) other)
            && hasSameItems((Playlist) other));
    }

    /** True when the other playlist has the same items and the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return (other == this) || ((other != null) && hasSameItems(other) && Arrays.equals(order, other.order));
    }

    private boolean hasSameItems(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** The position of an item index in the play order, -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject()
                .put("uri", item.uri).put("title", item.title).put("description", item.description)
                .put("type", item.type.name()).put("album", item.album).put("artist", item.artist)
                .put("year", item.year));
        }
        JSONArray jsonOrder = new JSONArray();
        for (int index : order) {
            jsonOrder.put(index);
        }
        return new JSONObject()
            .put("timestamp", timestamp).put("id", id).put("title", title).put("folder", folder)
            .put("ownerClassName", ownerClassName).put("source", source.name())
            .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
            .put("description", description).put("artwork", artwork).put("creator", creator)
            .put("category", category).put("currentIndex", currentIndex)
            .put("items", jsonItems).put("order", jsonOrder);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject o = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                o.optString("description", null), TrackType.valueOf(o.getString("type")));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.creator = json.optString("creator", null);
        playlist.category = json.optString("category", null);
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray jsonOrder = json.getJSONArray("order");
        if (jsonOrder.length() == items.size()) {
            for (int i = 0; i < items.size(); i++) {
                playlist.order[i] = jsonOrder.getInt(i);
            }
        }
        return playlist;
    }

    /** Reads the stream to its end as UTF-8 text, and closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    private static String at(String[] values, int i) {
        return ((values != null) && (i < values.length)) ? values[i] : "";
    }

    /**
     * Reads a saved playlist from, or writes one to, a file in the app's files folder. A playlist
     * manager runs it on its worker thread and cancels it from the main thread by setting
     * {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        /** State of a loader or an expander. CANCELLED may be set from another thread. */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist read by {@link #open} or written by {@link #save} was saved (ms). */
        public long timestamp;
        private Playlist playlist;

        /** A loader that reads a playlist with {@link #open}. */
        public PlaylistLoader() {
        }

        /** A loader that writes this playlist with {@link #save}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file and its time of saving. Does nothing once
         * cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is no saved playlist
         */
        public void open(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                String text = readText(context.openFileInput(fileName));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                finish();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by {@link #open}, null if none was read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, with the time of saving, to the file. Does nothing once cancelled. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                byte[] data = playlist.toJson(now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                timestamp = now;
                finish();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }
    }

    /**
     * Makes a playlist. A screen builds one from its resource arrays with {@link #withResources}
     * (or an empty placeholder); a playlist manager, on its worker thread, hands the arrays to
     * {@link #expand}, which fetches each M3U source over HTTP and puts the tracks it lists in its
     * place. {@link #cancel} may be called from another thread.
     */
    public static class PlaylistExpander {

        /** The playlist id. */
        public String path;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Values copied from the base playlist into the built one. */
        public String description;
        public String artwork;
        public String creator;
        public String category;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /** The source being fetched, so that cancel can cut it off. */
        private volatile HttpURLConnection connection;

        /** An expander for a screen; the screen's class is the playlist's owner. */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** An expander for a playlist manager, expanding the playlist with this id and title. */
        public PlaylistExpander(String playlistId, String title) {
            path = playlistId;
            this.title = title;
        }

        /** Adds the tracks named in the resource arrays as they are, without expanding. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each M3U source replaced by the tracks it lists (fetched
         * over HTTP; a track's title is its {@code #EXTINF} title, its description the source's).
         * Runs on a worker thread; stops early when cancelled. A source that cannot be fetched
         * makes the expansion fail: {@link #build} then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.parse(at(types, i));
                if (type != TrackType.M3U) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    addM3u(files[i], at(descriptions, i));
                }
                catch (IOException e) {
                    Log.w(TAG, "Cannot expand " + files[i], e);
                    if (!isCancelled()) {
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                    return this;
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        private void addM3u(String link, String description) throws IOException {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            this.connection = connection;
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
                }
                String title = null;
                for (String line : readText(connection.getInputStream()).split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        if (title == null) {
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, TrackType.FILE));
                        title = null;
                    }
                }
            }
            finally {
                this.connection = null;
                connection.disconnect();
            }
        }

        /** The playlist made, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if ((state == PlaylistLoader.LoaderState.FAILED) || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(path, title, items);
            playlist.ownerClassName = ownerClassName;
            playlist.source = (source != null) ? source : PlaylistSource.AUTOMATIC;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.creator = creator;
            playlist.category = category;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection fetching = connection;
            if (fetching != null) {
                fetching.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
