package nl.torrotec.apps;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the rules the screen and the player share: the current track,
 * and the order of play by shuffle and repeat mode. The list shows in its own order; shuffling
 * changes only the order of play.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; TRACK_END is the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_END
    }

    /**
     * Held while a playlist file is read or written.
     */
    private static final Object FILE_LOCK = new Object();
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private List<Integer> playOrder;
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.playOrder = sequentialOrder(items.size());
    }

    private static List<Integer> sequentialOrder(int size) {
        List<Integer> order = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Waits until no playlist file is being read or written.
     */
    public static void ensureLoaded() {
        synchronized (FILE_LOCK) {
            // Entering the lock is the wait.
        }
    }

    /**
     * True when a track of the arrays is a playlist on the web, whose tracks are only known once
     * it is fetched.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == this.currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: the same id and the same tracks, in any order of play.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (this.id == null ? other.id != null : !this.id.equals(other.id)) {
            return false;
        }
        if (this.items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list in the same order of play.
     */
    public boolean isIdentical(Playlist other) {
        return this.isSameAs(other) && this.playOrder.equals(other.playOrder);
    }

    /**
     * Draws a new order of play that starts with the current track, if there is one.
     */
    public void shuffle() {
        List<Integer> order = sequentialOrder(this.items.size());
        Collections.shuffle(order, RANDOM);
        if (this.currentIndex != -1) {
            order.remove(Integer.valueOf(this.currentIndex));
            order.add(0, this.currentIndex);
        }
        this.playOrder = order;
        this.shuffled = true;
    }

    /**
     * A list that is set to SHUFFLE without a drawn order draws one first.
     */
    private List<Integer> order() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE && !this.shuffled) {
            this.shuffle();
        }
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.playOrder : sequentialOrder(this.items.size());
    }

    /**
     * Moves to the track before the current one in the order of play; from the first track only
     * ALL_TRACKS wraps to the last. Without a current track the first one becomes current.
     * Returns false when the current track did not change.
     */
    public boolean moveToPrevious() {
        return this.move(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves to the track after the current one in the order of play. At a track's end ONE_TRACK
     * keeps the current track; after the last track only ALL_TRACKS wraps to the first. Returns
     * false when there is no next track: playback then stops.
     */
    public boolean moveToNext(AdvanceReason reason) {
        return this.move(1, reason);
    }

    private boolean move(int step, AdvanceReason reason) {
        List<Integer> order = this.order();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(this.currentIndex);
        if (position == -1) {
            this.currentIndex = order.get(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int target = position + step;
        if (target < 0 || target >= order.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            target = (target + order.size()) % order.size();
        }
        this.currentIndex = order.get(target);
        return true;
    }

    /**
     * Builds a playlist from the resource arrays, as they are, without fetching anything.
     */
    public static class Builder {
        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addItems(this.items, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(this.id, null, new ArrayList<AudioItem>(this.items));
            playlist.folder = this.folder;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }
    }

    /**
     * Missing titles and descriptions are empty; a track without a file is left out.
     */
    static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            if (file == null || file.length() == 0) {
                continue;
            }
            String type = i < types.length ? types[i] : "";
            items.add(new AudioItem(file, AudioItem.TrackType.fromName(type, file),
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
        }
    }

    /**
     * Turns the resource arrays into tracks, fetching each web playlist and putting the tracks it
     * names in its place. A list that can't be fetched is left out. Runs on a worker thread; a
     * cancel from another thread is honoured between tracks.
     */
    public static class Expander {
        private enum State { PENDING, RUNNING, FINISHED }

        private final String id;
        private final String name;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String genre;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addItems(this.items, files, titles, descriptions, types);
            return this;
        }

        public boolean isRunning() {
            return this.state == State.RUNNING;
        }

        public boolean isPending() {
            return this.state == State.PENDING;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            this.state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (AudioItem item : this.items) {
                    if (this.cancelled) {
                        return null;
                    }
                    if (item.type != AudioItem.TrackType.PLAYLIST) {
                        expanded.add(item);
                        continue;
                    }
                    try {
                        expanded.addAll(parseM3u(item, fetch(item.uri)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (this.cancelled) {
                    return null;
                }
            } finally {
                this.state = State.FINISHED;
            }
            Playlist playlist = new Playlist(this.id, this.name, expanded);
            playlist.folder = this.folder;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.genre = this.genre;
            return playlist;
        }
    }

    static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + ": HTTP " + connection.getResponseCode());
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * An M3U list: one address a line, relative to the list's own; an #EXTINF line before it
     * gives its title after the comma. The tracks are web files with the list's description.
     */
    static List<AudioItem> parseM3u(AudioItem list, String text) throws IOException {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
        String title = "";
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : "";
            } else if (line.length() > 0 && !line.startsWith("#")) {
                String address = new URL(new URL(list.uri), line).toString();
                tracks.add(new AudioItem(address, AudioItem.TrackType.URL, title, list.description));
                title = "";
            }
        }
        return tracks;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was
     * saved. The state may be set to CANCELLED from another thread; a read then stops before it
     * turns the text into a playlist.
     */
    public static class Loader {
        public enum LoadState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.IDLE;
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoadState.FAILED;
        }

        public boolean isReading() {
            return this.state == LoadState.READING;
        }

        public boolean isWriting() {
            return this.state == LoadState.WRITING;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException.
         */
        public void readFromFile(Context context, String filename) throws IOException {
            synchronized (FILE_LOCK) {
                if (this.isCancelled()) {
                    return;
                }
                this.state = LoadState.READING;
                String text = readText(context.openFileInput(filename));
                if (this.isCancelled()) {
                    return;
                }
                try {
                    this.json = new JSONObject(text);
                    this.savedTimeMillis = this.json.getLong("savedTimeMillis");
                    this.json.getJSONArray("tracks");
                } catch (JSONException e) {
                    this.state = LoadState.FAILED;
                    throw new IOException(filename + " is not a playlist", e);
                }
                if (!this.isCancelled()) {
                    this.state = LoadState.DONE;
                }
            }
        }

        public void writeToFile(Context context, String filename) throws IOException {
            synchronized (FILE_LOCK) {
                this.state = LoadState.WRITING;
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    JSONObject json = new JSONObject();
                    json.put("savedTimeMillis", System.currentTimeMillis());
                    json.put("id", this.playlist.id);
                    json.put("name", this.playlist.name);
                    json.put("folder", this.playlist.folder);
                    json.put("description", this.playlist.description);
                    json.put("author", this.playlist.author);
                    json.put("category", this.playlist.category);
                    json.put("genre", this.playlist.genre);
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : this.playlist.items) {
                        tracks.put(new JSONObject()
                                .put("uri", item.uri)
                                .put("type", item.type.name())
                                .put("title", item.title)
                                .put("description", item.description));
                    }
                    json.put("tracks", tracks);
                    out.write(json.toString().getBytes("UTF-8"));
                    this.state = LoadState.DONE;
                } catch (JSONException e) {
                    this.state = LoadState.FAILED;
                    throw new IOException(e);
                } finally {
                    out.close();
                }
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = this.json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("title"), track.optString("description")));
                }
                Playlist playlist = new Playlist(this.json.optString("id", null), this.json.optString("name", null), items);
                playlist.folder = this.json.optString("folder", null);
                playlist.description = this.json.optString("description", null);
                playlist.author = this.json.optString("author", null);
                playlist.category = this.json.optString("category", null);
                playlist.genre = this.json.optString("genre", null);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }
    }
}
