/*
 * Holds a playlist's tracks, its current index and a shuffled order, and two one-shot loaders for
 * it. PlaylistExpander gathers tracks from parallel resource arrays and, in build(), turns them
 * into a Playlist, reading each M3U entry from the assets or over HTTP. PlaylistFile turns a
 * Playlist into JSON in an app-private file and back. Each loader leaves PENDING for RUNNING once
 * and ends as DONE, FAILED or CANCELLED. Another thread cancels by changing the volatile state,
 * which the running loop checks between chunks or tracks.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. getItem(i) always follows the list;
 * shuffling changes only the order that next() and previous() walk.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artworkUrl;
    /** Asset folder of the bundled tracks: the part of the id before its first '/'. */
    public String folder = "";
    public String activityClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistFile; the other code of this class does not change it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * add() is the only place where items or order grows, and both grow by one, so order.length
     * always equals items.size().
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled order: indexes into items, walked when shuffleMode is SHUFFLE. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex() stores either a valid index or -1, and next()
     * and previous() take it from the play order.
     */
    private int currentIndex = -1;

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    /** True when one of the tracks is an M3U list that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions present in both arrays are checked; valueOf throws
        // IllegalArgumentException for a type name that is not a TrackType.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the service's list is compared with a new one; nothing to prepare. */
    public static void prepareComparison() {
    }

    void add(AudioItem item) {
        items.add(item);
        // The new track takes the last play position: with order {2,0,1}, adding a fourth track
        // gives {2,0,1,3}, so a shuffled walk keeps its order and plays the new track last.
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range means no current track (-1). */
    public void setCurrentIndex(int index) {
        // With 3 tracks, both 3 and -5 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even while currentIndex is -1, because the range check comes first.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Matches by AudioItem.isSameTrack; the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; a null uri finds nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        // Null both for an index out of range and for a track without a uri.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes a new random play order, which starts with the current track if there is one. */
    public void shuffle() {
        // Fisher-Yates shuffle of the identity order: for each i from the end, j is drawn from
        // 0..i.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into the first slot, e.g. {1,2,0} with current 2 becomes
        // {2,1,0}; with no current track (-1) nothing matches and the shuffled order stays.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int[] playOrder() {
        // SHUFFLE walks the stored order; SEQUENTIAL builds a fresh 0..size-1 array on each call,
        // so the stored order is kept but ignored until shuffling resumes.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionOf(int index) {
        // Returns -1 when the index is absent, which covers a currentIndex of -1.
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track in play order. A manual move wraps around. At a
     * track's end, ONE_TRACK stays on it, and after the last track only ALL_TRACKS starts again.
     *
     * @return the new current index, or -1 when no track follows; the index is then left as is.
     */
    public int next(AdvanceType advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only at a track's end; a manual next still moves on.
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, positionOf gives -1, so the walk starts at position 0. With 3
        // tracks in sequence and current 2, position 3 is past the end: AUTOMATIC with OFF returns
        // -1 and keeps 2, while MANUAL or ALL_TRACKS wrap to track 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track in play order, wrapping to the last.
     *
     * @return the new current index, or -1 for an empty list.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, the first track in play order is chosen; from position 0 it
        // wraps, e.g. 3 tracks in sequence with current 0 go to 2.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /** The same tracks, in any order and whatever the current index; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && sortedKeys().equals(other.sortedKeys());
    }

    private List<String> sortedKeys() {
        // Keys are type and uri, sorted and kept with duplicates, so two copies of a track differ
        // from one; titles are ignored.
        List<String> keys = new ArrayList<>();
        for (AudioItem item : items) {
            keys.add(item.type + " " + item.uri);
        }
        Collections.sort(keys);
        return keys;
    }

    /** The same tracks in the same list and play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // The play order depends on shuffleMode: a SEQUENTIAL list compares as 0..n-1, so it
        // equals a shuffled list only if that list's order is 0..n-1 too.
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /** The same list, or one with the same tracks, play order and current index. */
    public boolean contentEquals(Object other) {
        return other == this || (other instanceof Playlist && hasSameOrder((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex);
    }

    private static String folderOf(String id) {
        // "rock/list" gives "rock"; an id with no slash, one starting with '/', or null gives "".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     * build() replaces each PLAYLIST entry by the entries of its M3U list, read from the assets
     * under the playlist's folder or from its URL. It may be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String artworkUrl;
        public String activityClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The application context, so a builder that outlives an activity does not hold it.
         */
        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Changed by cancel() from other threads; cancel() and moveOn() are synchronized, so a
         * transition and a cancel never interleave.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
        /**
         * The HTTP connection that expand() is reading, so cancel() can disconnect it and end a
         * blocked read; null otherwise.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Used by the playlist managers, which run without an activity. */
        public PlaylistExpander(String id, String title) {
            this.context = MivorioApplication.getAppContext();
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles and descriptions may be shorter than files and are filled with ""; types
            // needs an entry for each file, and each entry must name a TrackType.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.valueOf(types[i].trim())));
            }
            return this;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        /** Stops a pending or running build, which then returns null. */
        public synchronized void cancel() {
            if (isPending() || isRunning()) {
                state = PlaylistFile.LoaderState.CANCELLED;
                HttpURLConnection open = connection;
                if (open != null) {
                    open.disconnect();
                }
            }
        }

        /**
         * Compare-and-set on state: it changes only from the expected value, so a builder runs
         * once and a cancelled build is never later marked DONE or FAILED.
         */
        private synchronized boolean moveOn(PlaylistFile.LoaderState from, PlaylistFile.LoaderState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /** @return the playlist, or null when cancelled or when a list cannot be read. */
        public Playlist build() {
            // A second call, or a call after cancel(), returns null without doing any work.
            if (!moveOn(PlaylistFile.LoaderState.PENDING, PlaylistFile.LoaderState.RUNNING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            // The asset paths of M3U lists are looked up under this folder.
            playlist.folder = folderOf(id);
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (AudioItem track : tracks) {
                    if (track.type == AudioItem.TrackType.PLAYLIST) {
                        expand(track, playlist);
                    } else {
                        playlist.add(track);
                    }
                    // Checked after each track; expand() also stops its own loop on a cancel, and
                    // entries it already added are dropped with the playlist.
                    if (isCancelled()) {
                        return null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A build that was cancelled meanwhile stays CANCELLED, since moveOn changes only
                // RUNNING.
                moveOn(PlaylistFile.LoaderState.RUNNING, PlaylistFile.LoaderState.FAILED);
                return null;
            }
            // False when a cancel came after the last check, so the caller gets null.
            return moveOn(PlaylistFile.LoaderState.RUNNING, PlaylistFile.LoaderState.DONE) ? playlist : null;
        }

        /** Adds one item for each entry of the M3U list; #EXTINF gives titles, -1 a live stream. */
        private void expand(AudioItem list, Playlist playlist) throws IOException {
            HttpURLConnection http = null;
            InputStream in = null;
            try {
                // A uri with "://" is fetched over HTTP; anything else is an asset path under the
                // playlist's folder.
                if (list.uri.contains("://")) {
                    http = (HttpURLConnection) new URL(list.uri).openConnection();
                    connection = http;
                    // Connecting and reading each give up after 15 s with an IOException, which
                    // fails the build.
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    http.connect();
                    if (isCancelled()) {
                        // Cancelled before the connection was open, when cancel() had nothing to close.
                        return;
                    }
                    in = http.getInputStream();
                } else {
                    in = context.getAssets().open(playlist.folder.length() > 0
                            ? playlist.folder + "/" + list.uri : list.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                // Stops at end of input or on a cancel.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives the duration text "-1", so live is true and
                        // the title is "Radio One"; "#EXTINF:215,Song" gives a non-live entry
                        // titled "Song"; with no comma there is no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = resolve(list.uri, line);
                        // No "://" makes the entry an asset; otherwise the preceding #EXTINF
                        // decides between LIVE and REMOTE.
                        AudioItem.TrackType type = !uri.contains("://") ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
                        String name = entryTitle != null && entryTitle.length() > 0
                                ? entryTitle : uri.substring(uri.lastIndexOf('/') + 1);
                        playlist.add(new AudioItem(uri, name, list.description, type));
                        // Reset so that an #EXTINF applies only to the entry after it.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (http != null) {
                    // Cleared before disconnecting, so a later cancel() finds no connection to
                    // close.
                    connection = null;
                    http.disconnect();
                }
            }
        }

        /** An entry relative to the list: beside it in the assets, or against its URL. */
        private static String resolve(String base, String entry) throws IOException {
            if (base.contains("://")) {
                return new URL(new URL(base), entry).toString();
            }
            if (entry.contains("://")) {
                return entry;
            }
            // Otherwise the entry goes beside the list: "dir/list.m3u" with "b.mp3" gives
            // "dir/b.mp3"; for a list with no '/', lastIndexOf gives -1, so the entry is returned
            // unchanged.
            return base.substring(0, base.lastIndexOf('/') + 1) + entry;
        }
    }

    /**
     * Writes a playlist, with the time it was saved, to an app-private JSON file, and reads it
     * back. Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public so that another thread can set CANCELLED; read() checks it after each chunk.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for write(), or by a read() that succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private boolean start() {
            // Each PlaylistFile runs a single read or write; once it has left PENDING, later calls
            // return without doing anything.
            if (state != LoaderState.PENDING) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState result) {
            // Leaves CANCELLED in place, so a cancel during a run is not overwritten by DONE or
            // FAILED.
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        /** @throws FileNotFoundException when the file does not exist */
        public void read(Context context, String file) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(file);
                // The whole file is read into memory before it is parsed.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // A cancelled read returns with playlist unchanged and state still CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = fromJson(json);
                // Read after fromJson, and playlist is set only after both succeed, so a file
                // without a timestamp fails without replacing playlist.
                timestamp = json.getLong("timestamp");
                playlist = result;
                end(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        public void write(Context context, String file) throws IOException {
            if (!start()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read, or the one given to write. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and text() reads a missing key back as
            // null, so null fields come back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("updateMode", playlist.updateMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("state", playlist.state.name());
            json.put("currentIndex", playlist.currentIndex);
            // The order is saved even in SEQUENTIAL mode, so switching to SHUFFLE after a restore
            // walks the earlier shuffle again.
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static String text(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.album = text(json, "album");
            playlist.artist = text(json, "artist");
            playlist.artworkUrl = text(json, "artworkUrl");
            // Read with getString, so a file with no folder fails the read.
            playlist.folder = json.getString("folder");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                playlist.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            // An order whose length differs from the item count is ignored, which leaves the
            // identity order built by add().
            if (order.length() == playlist.order.length) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // Checked by setCurrentIndex: a saved index beyond the items becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
