/*
 * Holds a fixed list of tracks with a movable cursor. next and previous go through step, which
 * walks playOrder: the plain index order, or a cached shuffled order that is rebuilt when a repeat
 * round wraps. Builder reads tracks from four parallel string-array resources. Expander replaces
 * .pls and .m3u links with the streams fetched from them. Loader writes a playlist as JSON with a
 * timestamp and reads it back. Expander and Loader keep a volatile state so that another thread
 * can cancel them while they run.
 */
package com.mivorio.dev665279.app798772;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.HttpDownloader;

/**
 * The tracks of one radio screen with its play cursor, play mode and repeat mode.
 */
public class Playlist {
    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AdvanceMode {AUTOMATIC}

    /**
     * Why the cursor moves on: the end of a track repeats it under ONE_TRACK, a user's skip never
     * does.
     */
    public enum ChangeReason {MANUAL, AUTOMATIC}

    /**
     * Shared by every caller of defaultInstance, so changes to its cursor or modes are seen by all
     * of them. Its id is null, so isSamePlaylist is false even against itself.
     */
    private static final Playlist DEFAULT = new Playlist(null, new ArrayList<AudioItem>());

    /**
     * Names the playlist and the asset folder of its asset tracks.
     */
    public final String id;
    /**
     * Filled by Expander and Loader. Builder sets none of these metadata fields.
     */
    public String name;
    public String description;
    public String author;
    public String artworkUrl;
    public String category;
    public String copyright;
    /**
     * Always equal to id, as set in the constructor.
     */
    public final String assetFolder;
    /**
     * The screen that the player notification reopens.
     */
    public String activityClassName;
    /**
     * Builder.build copies the modes. Expander and Loader leave the defaults, and Loader's JSON
     * does not store them.
     */
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Never changed after construction by the code here. Builder hands in a fresh copy; Expander
     * and Loader hand in lists they built themselves.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex turns any index out of range into -1.
     */
    private int currentIndex = -1;
    /**
     * The shuffled order of the indexes, made when shuffling starts and again after each round.
     */
    private List<Integer> shuffleOrder;

    /**
     * The given list is kept as it is, not copied.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.assetFolder = id;
        this.items = items;
    }

    /**
     * The shared empty playlist.
     */
    public static Playlist defaultInstance() {
        return DEFAULT;
    }

    /**
     * True when the track arrays hold a link to a .pls or .m3u playlist that must be fetched.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST || isPlaylistLink(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistLink(String file) {
        // Lowercases in a fixed locale, so the suffix test gives the same answer on every device.
        // Only the end of the string is checked, so "a.m3u?x=1" is not a link.
        String lower = file.toLowerCase(Locale.US);
        return lower.endsWith(".pls") || lower.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, 5 on a three-track playlist clears the cursor to -1 instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when equal items repeat. isSame decides equality, not ==.
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every item's uri must be non-null here. The first equal uri wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, possibly another copy of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so copies without an id are never treated as the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the next track in play order. At the end it wraps round only under ALL_TRACKS;
     * false when there is no next track.
     */
    public boolean next(ChangeReason reason) {
        // Handled before step, which would otherwise call get on an empty order.
        if (items.isEmpty()) {
            return false;
        }
        // When a track ends under ONE_TRACK, the cursor stays and true is returned so the same
        // track plays again. With no current track it falls through, and step picks the first
        // track.
        if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping round only under ALL_TRACKS.
     */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        // Worked out before the -1 check. For no current track indexOf gives -1, and the branch
        // below replaces the result.
        int position = order.indexOf(currentIndex) + direction;
        if (currentIndex == -1) {
            // With no current track, forward starts at the first track of the play order and
            // backward at the last.
            position = direction > 0 ? 0 : order.size() - 1;
        } else if (position < 0 || position >= order.size()) {
            // Stepping past either end stops the walk with false unless ALL_TRACKS. Sequential
            // example: three tracks, current 2, forward gives position 3, so OFF returns false and
            // ALL_TRACKS wraps to index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrapping in shuffle drops the cached order. playOrder then builds a new round with
            // the current track first.
            if (playMode == PlayMode.SHUFFLE) {
                shuffleOrder = null;
                order = playOrder();
            }
            // A new shuffled round starts with the current track, so a forward step takes the one
            // after it.
            position = (direction > 0 ? order.indexOf(currentIndex) + 1 : order.size() - 1) % order.size();
        }
        // order holds track indexes, so this maps a position back to a track. With a single track
        // under ALL_TRACKS, forward wraps to (0 + 1) % 1 = 0, the same track.
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Sequential play uses the identity order and drops any cached shuffle, so switching back
        // to SHUFFLE starts a fresh round.
        if (playMode != PlayMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        // The cached order is reused while it exists and its length matches the track count, so
        // successive steps walk one fixed shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != order.size()) {
            // The (Integer) cast on the next line selects List.remove(Object), so the value
            // currentIndex is removed, not the element at that position. With -1 nothing is
            // removed and the shuffled order stays as it is.
            Collections.shuffle(order);
            // The current track leads a new round, so the whole round comes after it.
            if (order.remove((Integer) currentIndex)) {
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        // Returns the cached list itself; step only reads it.
        return shuffleOrder;
    }

    private static List<AudioItem> readTracks(Resources res, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
        return readTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
    }

    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions,
                                              String[] trackTypes) {
        List<AudioItem> tracks = new ArrayList<>();
        // Indexed by files. The titles, descriptions and types arrays must be at least as long, or
        // indexing throws.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.parse(trackTypes[i])));
        }
        return tracks;
    }

    /**
     * Builds a playlist, with the tracks of a screen's four resource arrays as they stand.
     */
    public static class Builder {
        public String id;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Can be called more than once; tracks from each call are appended in call order.
         */
        public Builder addTracks(Context context, int filesResId, int titlesResId,
                                 int descriptionsResId, int trackTypesResId) {
            tracks.addAll(readTracks(context.getResources(), filesResId, titlesResId, descriptionsResId, trackTypesResId));
            return this;
        }

        public Playlist build() {
            // Copying means tracks added after build do not reach the built playlist. The new
            // playlist's name and other metadata stay null.
            Playlist playlist = new Playlist(id, new ArrayList<>(tracks));
            playlist.advanceMode = advanceMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Expands a playlist: each link to a .pls or .m3u file is fetched and replaced by the streams
     * that it lists, titled by the file where it gives titles.
     */
    public static class Expander {
        private final String id;
        private final String name;
        public String description;
        public String author;
        public String artworkUrl;
        public String category;
        public String copyright;
        public String activityClassName;
        /**
         * volatile because cancel() can run on another thread while expand runs.
         */
        private volatile Loader.State state = Loader.State.PENDING;
        private Playlist playlist;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this, so callers can chain getPlaylist. Cancellation is checked between tracks;
         * a fetch in progress runs to its end. Any IOException fails the whole expansion, and no
         * partial playlist is kept.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = Loader.State.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            try {
                for (AudioItem track : readTracks(files, titles, descriptions, trackTypes)) {
                    if (state == Loader.State.CANCELLED) {
                        return this;
                    }
                    // The same test as isExpandable, so every track counted there is fetched here.
                    // Other tracks are copied unchanged.
                    if (track.type == AudioItem.Type.PLAYLIST || isPlaylistLink(track.uri)) {
                        tracks.addAll(fetchEntries(track));
                    } else {
                        tracks.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = Loader.State.FAILED;
                return this;
            }
            // Catches a cancel that arrives during the last fetch, so a cancelled run never
            // reaches DONE.
            if (state == Loader.State.CANCELLED) {
                return this;
            }
            // The new playlist starts with no current track and the default modes.
            Playlist result = new Playlist(id, tracks);
            result.name = name;
            result.description = description;
            result.author = author;
            result.artworkUrl = artworkUrl;
            result.category = category;
            result.copyright = copyright;
            result.activityClassName = activityClassName;
            playlist = result;
            state = Loader.State.DONE;
            return this;
        }

        /**
         * The expanded playlist; null unless the expansion finished.
         */
        public Playlist getPlaylist() {
            return state == Loader.State.DONE ? playlist : null;
        }

        private static List<AudioItem> fetchEntries(AudioItem link) throws IOException {
            HttpURLConnection connection = HttpDownloader.openConnection(link.uri, null, null, 15000, 15000);
            List<String> urls = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            try {
                // A status other than 200 becomes an IOException, which fails the whole expansion.
                // The finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + link.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String pendingTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.startsWith("file")) {
                        urls.add(line.substring(line.indexOf('=') + 1).trim());
                        titles.add(null);
                    } else if (lower.startsWith("title")) {
                        // PLS: TitleN belongs to FileN.
                        int number = Integer.parseInt(line.substring(5, line.indexOf('=')).trim());
                        // Title numbers are 1-based and apply only to File lines already read. For
                        // example, Title3 after two File lines is ignored.
                        if (number >= 1 && number <= titles.size()) {
                            titles.set(number - 1, line.substring(line.indexOf('=') + 1).trim());
                        }
                    } else if (lower.startsWith("#extinf:")) {
                        // "#EXTINF:-1,Morning Show" holds "Morning Show" for the next entry line.
                        pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        // An entry, also a URL with a query; PLS key=value lines (Length1=-1) are not.
                        urls.add(line);
                        titles.add(pendingTitle);
                        // Cleared so that an EXTINF title is used by only one entry.
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                // A missing or empty title falls back to the link's own title. Every entry is
                // typed STREAM and takes the link's description.
                String title = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : link.title;
                entries.add(new AudioItem(title, link.description, urls.get(i), AudioItem.Type.STREAM));
            }
            return entries;
        }

        public void cancel() {
            // Only sets the flag; expand sees it at its next check.
            state = Loader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.State.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist with its timestamp as JSON in the app's files directory.
     */
    public static class Loader {
        /**
         * States of a playlist file read or write, and of an expansion.
         */
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile: the playlist manager writes CANCELLED into it directly from the
         * main thread.
         */
        public volatile State state = State.PENDING;
        /**
         * Set from the file by load, and to the current time by save.
         */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; an unreadable file fails the
         * load.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // A missing file throws here, before the try, so the stream needs no closing and state
            // is left RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Checks for cancellation between 8192-byte chunks. After a cancel the method
                // returns, and the finally block still closes the stream.
                for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Every track key is read with getString, so a missing key throws
                    // JSONException and the load ends FAILED.
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.getString("album");
                    item.artist = track.getString("artist");
                    item.year = track.getString("year");
                    tracks.add(item);
                }
                // optString with a null fallback turns absent metadata keys back into null.
                Playlist loaded = new Playlist(json.optString("id", null), tracks);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.category = json.optString("category", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // The timestamp is required; the manager compares it with the current time to
                // judge the file's age.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value stores no key, so null metadata is simply
                // absent from the file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("category", playlist.category);
                json.put("copyright", playlist.copyright);
                json.put("activityClassName", playlist.activityClassName);
                JSONArray array = new JSONArray();
                // Needs the Loader(Playlist) constructor; with the no-argument one, playlist is
                // null here.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("type", item.type.name()));
                }
                json.put("tracks", array);
                // Opened only after the whole JSON text is built, so a JSON error leaves any
                // existing file untouched. MODE_PRIVATE replaces the file's contents.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load reaches DONE, unless the playlist was given to the constructor.
            return playlist;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
