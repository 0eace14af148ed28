package com.pelderio.dancesayyomiachaynet;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's playlist: its tracks, the current track (-1 = none) and the shuffle and repeat rules that pick
 * the next one. Built by {@link PlaylistExpander} (from a screen's track arrays, expanding feeds over HTTP) or
 * read back by {@link PlaylistLoader}. Callers use several names for one member: it is written once, every
 * other name is a one-line alias.
 */
public class Playlist extends PlaylistMetadata {

    /** The play modes' repeat rule. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The play order rule. {@link PlaylistMode} is the name some activities use for it. */
    public enum ShuffleMode implements PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** Another name of {@link ShuffleMode}: its constants, {@code name()} and {@code valueOf}. */
    public interface PlaylistMode {
        ShuffleMode SEQUENTIAL = ShuffleMode.SEQUENTIAL;
        ShuffleMode SHUFFLE = ShuffleMode.SHUFFLE;

        String name();

        static ShuffleMode valueOf(String name) {
            return ShuffleMode.valueOf(name);
        }
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource { AUTOMATIC }

    /** Other names of {@link PlaylistSource}'s constant. */
    public static final class PlaylistLoadMode {
        public static final PlaylistSource AUTOMATIC = PlaylistSource.AUTOMATIC;
    }

    public static final class LoadMode {
        public static final PlaylistSource AUTOMATIC = PlaylistSource.AUTOMATIC;
    }

    /** Why the playlist moves to the next track. */
    public enum AdvanceReason {
        /** The listener asked for the next track: it skips even in ONE_TRACK. */
        MANUAL,
        /** The current track finished playing (AudioService): ONE_TRACK repeats it. */
        AUTOMATIC
    }

    /** Another name of {@link AdvanceReason#MANUAL}. */
    public static final class TrackAdvance {
        public static final AdvanceReason MANUAL = AdvanceReason.MANUAL;
    }

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    /** The playlist's key, e.g. "Audio371572/playlist_837893_686137_371572"; sent as PLAYLIST_ID. */
    public final String id;
    public final String playlistId;
    public final String basePath;
    /** The asset folder of the {@code asset} tracks: the id. */
    public final String folder;
    public final String audioFolder;
    /** The title a manager gave the playlist (null when an activity built it). */
    public final String title;
    public final String name;
    public final String randomRepeat;
    public final String type;
    public final String playlistName;
    public final String metaBasePath;
    /** Class name of the activity that built the playlist: AudioService's notification reopens it. */
    public final String ownerClass;
    public final PlaylistSource source;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state, under the three names the activities use; {@link #setPlaybackState} writes all. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order (list positions), made by {@link #shuffle()}; null until then. */
    private int[] shuffleOrder;

    Playlist(String id, String title, String ownerClass, PlaylistSource source, List<AudioItem> items) {
        this.id = id;
        this.playlistId = id;
        this.basePath = id;
        this.folder = id;
        this.audioFolder = id;
        this.title = title;
        this.name = title;
        this.randomRepeat = title;
        this.type = title;
        this.playlistName = title;
        this.metaBasePath = title;
        this.ownerClass = ownerClass;
        this.source = source;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public void setPlaybackState(AudioService.PlaybackState newState) {
        playbackState = newState;
        playerState = newState;
        state = newState;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at a list position, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getTrack(int index) { return getItem(index); }

    /** The current track's list position, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getIndex() { return getCurrentIndex(); }

    public int getCurrentTrackIndex() { return getCurrentIndex(); }

    /** Makes the track at a list position current (an invalid position: none). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public void setIndex(int index) { setCurrentIndex(index); }

    public void setCurrentTrackIndex(int index) { setCurrentIndex(index); }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public boolean isCurrent(int index) { return isCurrentIndex(index); }

    public boolean isCurrentTrack(int index) { return isCurrentIndex(index); }

    public boolean isSelectable(int index) { return isCurrentIndex(index); }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Position of the first track that is the same as {@code item} (by value), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) { return indexOf(item); }

    /** Position of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) { return indexOfUri(uri); }

    /** The uri of the track at a list position (the key of its cached copy), or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public String getItemUri(int index) { return getUri(index); }

    public String getTrackUri(int index) { return getUri(index); }

    public String getTrackKey(int index) { return getUri(index); }

    public String getItemKey(int index) { return getUri(index); }

    public String getUriAt(int index) { return getUri(index); }

    public String indexOf(int index) { return getUri(index); }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE) and tells whether there is a
     * current track afterwards. A finished track ({@link AdvanceReason#AUTOMATIC}) repeats in ONE_TRACK.
     * Past the last track the playlist wraps to the first, except in OFF: there it ends, the current index
     * becomes -1 and the result is false (AudioService then stops). No current track: the first one.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode == RepeatMode.OFF || order.length == 0) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    public boolean next(AdvanceReason reason) { return advance(reason); }

    public boolean moveToNext(AdvanceReason reason) { return advance(reason); }

    /**
     * Moves one track back in play order. Before the first track it wraps to the last, except in OFF where
     * the first stays current. No current track: the last one (the first in OFF).
     */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : order.length - 1;
        }
        currentIndex = order[position];
    }

    public void moveToPrevious() { previous(); }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        int first = 0;
        if (currentIndex != -1) {
            order[currentIndex] = 0;
            order[0] = currentIndex;
            first = 1;
        }
        for (int i = order.length - 1; i > first; i--) {
            int j = first + RANDOM.nextInt(i - first + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffleOrder = order;
    }

    public void ensureLoaded() { shuffle(); }

    /** List positions in play order. The mode may be set without {@link #shuffle()}: shuffle then. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (another instance may hold it, e.g. the service's). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isSameAs(Playlist other) { return isSamePlaylist(other); }

    public boolean matches(Playlist other) { return isSamePlaylist(other); }

    /** This very instance (the activities ask whether the service holds their object). */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean isEqualTo(Object other) { return matches(other); }

    public boolean sameContentAs(Object other) { return matches(other); }

    public boolean isIdentical(Playlist other) { return matches((Object) other); }

    /** This instance, or the same playlist in the same shuffle order: no need to shuffle it again. */
    public boolean hasSameOrder(Playlist other) {
        return this == other || (isSamePlaylist(other) && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    public boolean isSameOrder(Playlist other) { return hasSameOrder(other); }

    public boolean sharesTracksWith(Playlist other) { return hasSameOrder(other); }

    public boolean isMergedWith(Playlist other) { return hasSameOrder(other); }

    public boolean hasSameTracks(Playlist other) { return hasSameOrder(other); }

    /**
     * Whether a screen's track arrays hold an {@code expandable} entry: then the screen loads its saved
     * playlist or has its manager expand it; otherwise it builds the playlist at once (no network).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            String file = i < files.length ? files[i] : null;
            if (AudioItem.TrackType.of(types[i], file) == AudioItem.TrackType.EXPANDABLE) {
                return true;
            }
        }
        return false;
    }

    public static boolean needsExpansion(Context c, int types, int files) { return isExpandable(c, types, files); }

    public static boolean load(Context c, int types, int files) { return isExpandable(c, types, files); }

    public static boolean isFromResources(Context c, int types, int files) { return isExpandable(c, types, files); }

    /** Called by the activities before they compare their playlist with the service's; nothing to prepare. */
    public static void checkState() {
    }

    public static void shuffleCheck() { checkState(); }

    public static void prepareMerge() { checkState(); }

    public static void prepare() { checkState(); }

    public static void ensureInitialized() { checkState(); }

    public static void resetComparison() { checkState(); }

    public static void reset() { checkState(); }

    public static void init() { checkState(); }

    public static void checkConsistency() { checkState(); }

    /**
     * Builds a playlist. An activity sets the key, source, modes and owner fields (under its own names) and the
     * tracks from its four resource arrays; a manager gives id and title, copies the old playlist's texts and
     * hands the four arrays. {@link #build()} expands every {@code expandable} entry over HTTP (an RSS 2.0
     * feed, {@link PlaylistFeed}); it returns null when every such entry failed or it was cancelled.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        private static final int TIMEOUT_MILLIS = 20000;

        /** The playlist's key (its id and asset folder), under each caller's name. */
        public String key;
        public String path;
        public String folder;
        public String storageKey;
        public String storagePath;
        public String assetPath;
        /** The owner activity's class name, under each caller's name (note: {@code id} is the owner). */
        public String ownerClass;
        public String identifier;
        public String playlistId;
        public String ownerClassName;
        public String id;
        public String ownerName;
        public String className;
        public String title;
        public PlaylistSource source;
        public PlaylistSource loadMode;
        public PlaylistMode shuffleMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;

        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        private enum Stage { PENDING, RUNNING, DONE }

        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** An activity's expander: the activity sets the fields. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's expander for the playlist {@code id}. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** The tracks of the four parallel resource arrays (read here, on the caller's thread). */
        public PlaylistExpander setResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                             int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander withTracks(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        public PlaylistExpander addTracks(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        public PlaylistExpander loadFromResources(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        public PlaylistExpander fromResources(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        public PlaylistExpander withResources(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        public PlaylistExpander addTrackArrays(Context c, int f, int t, int d, int y) { return setResources(c, f, t, d, y); }

        /** The tracks: files (or URLs), titles, descriptions and type strings, one entry per index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public PlaylistExpander addTracks(String[] f, String[] t, String[] d, String[] y) { return expand(f, t, d, y); }

        public PlaylistExpander setTrackData(String[] f, String[] t, String[] d, String[] y) { return expand(f, t, d, y); }

        /** The playlist, with every expandable entry replaced by its tracks; null on failure or cancel. */
        public Playlist build() {
            stage = Stage.RUNNING;
            try {
                List<AudioItem> items = new ArrayList<>();
                int expandable = 0;
                int failed = 0;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
                    if (type != AudioItem.TrackType.EXPANDABLE) {
                        items.add(new AudioItem(files[i], title, description, type));
                        continue;
                    }
                    expandable++;
                    try {
                        items.addAll(fetch(files[i], title, description));
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot expand " + files[i], e);
                        failed++;
                    }
                }
                if (cancelled || (expandable > 0 && failed == expandable)) {
                    return null;
                }
                Playlist playlist = new Playlist(first(key, path, folder, storageKey, storagePath, assetPath), title,
                        first(ownerClass, identifier, playlistId, ownerClassName, id, ownerName, className),
                        source != null ? source : loadMode, items);
                PlaylistMode shuffle = shuffleMode != null ? shuffleMode : playlistMode;
                if (shuffle != null) {
                    playlist.shuffleMode = (ShuffleMode) shuffle;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                playlist.copyMetadata(this);
                return playlist;
            } finally {
                stage = Stage.DONE;
            }
        }

        public Playlist getResult() { return build(); }

        public Playlist expand() { return build(); }

        private List<AudioItem> fetch(String url, String title, String description) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                http.connect();
                if (cancelled) {   // cancel() may have come before the connection could be closed
                    throw new IOException("Cancelled");
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode());
                }
                try (InputStream in = http.getInputStream()) {
                    return PlaylistFeed.parse(PlaylistFeed.readAll(in), url, title, description);
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        private static String first(String... names) {
            for (String name : names) {
                if (name != null) {
                    return name;
                }
            }
            return null;
        }

        /** Stops a running {@link #build()} (from another thread): it returns null soon. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isQueued() { return isPending(); }

        public boolean isWaiting() { return isPending(); }

        public boolean isPreparing() { return isPending(); }

        /** Building. */
        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isStarted() { return isRunning(); }

        public boolean isExpanding() { return isRunning(); }

        public boolean isBuilding() { return isRunning(); }
    }

    /** Another name of {@link PlaylistExpander}. */
    public static class Builder extends PlaylistExpander {
        public Builder(Context context) {
            super(context);
        }

        public Builder(String id, String title) {
            super(id, title);
        }

        @Override
        public Builder fromResources(Context c, int f, int t, int d, int y) { return (Builder) setResources(c, f, t, d, y); }
    }

    /** Another name of {@link PlaylistExpander}. */
    public static class Expander extends PlaylistExpander {
        public Expander(String id, String title) {
            super(id, title);
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files ({@code {"header":{"timestamp":…},"playlist":{…}}},
     * written to a temporary file, then renamed) or reads one back. {@link #state} may be set to CANCELLED from
     * another thread: a read then stops, and the loader never overwrites that state.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED;

            public static final LoaderState STOPPED = CANCELLED;
        }

        /** Other names of {@link LoaderState#CANCELLED}. */
        public static final class LoadState {
            public static final LoaderState CANCELLED = LoaderState.CANCELLED;
        }

        /** Written by the managers too (CANCELLED, from the main thread): changed here only by compare-and-set. */
        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** Save time (ms since 1970) of the file read or written, under each caller's name. */
        public volatile long timestamp;
        public volatile long timestampMillis;
        public volatile long savedAt;
        public volatile long savedTime;
        public volatile long savedTimeMillis;

        private final Playlist playlist;
        private Playlist loaded;

        /** A loader that reads a playlist. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves {@code playlist}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: its save time, then the playlist. A missing file throws FileNotFoundException; bad
         * content leaves the loader failed; a cancel stops it.
         */
        public void open(Context context, String filename) throws IOException {
            if (!moveOn(LoaderState.PENDING, LoaderState.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(new String(PlaylistFeed.readAll(in), StandardCharsets.UTF_8));
                long time = json.getJSONObject("header").getLong("timestamp");
                Playlist read = fromJson(json.getJSONObject("playlist"));
                if (read != null) {
                    loaded = read;
                    setTimestamp(time);
                    moveOn(LoaderState.READING, LoaderState.DONE);
                }
            } catch (JSONException e) {
                Log.w(TAG, "Bad playlist file " + filename, e);
                moveOn(LoaderState.READING, LoaderState.FAILED);
            } catch (IOException e) {
                moveOn(LoaderState.READING, LoaderState.FAILED);
                throw e;
            }
        }

        public void load(Context context, String filename) throws IOException { open(context, filename); }

        public void readFile(Context context, String filename) throws IOException { open(context, filename); }

        public void readHeader(Context context, String filename) throws IOException { open(context, filename); }

        /** The playlist {@link #open} read (null if it did not). */
        public Playlist read(Context context) throws IOException {
            return loaded;
        }

        public Playlist readPlaylist(Context context) throws IOException { return read(context); }

        public Playlist toPlaylist(Context context) throws IOException { return read(context); }

        public Playlist createPlaylist(Context context) throws IOException { return read(context); }

        public Playlist getPlaylist(Context context) throws IOException { return read(context); }

        /** Writes the playlist with the current time as its save time. A save runs to its end once started. */
        public void save(Context context, String filename) throws IOException {
            if (!moveOn(LoaderState.PENDING, LoaderState.WRITING)) {
                return;
            }
            long now = System.currentTimeMillis();
            String temp = filename + ".tmp";
            try {
                JSONObject json = new JSONObject()
                        .put("header", new JSONObject().put("timestamp", now))
                        .put("playlist", toJson(playlist));
                try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot rename " + temp + " to " + filename);
                }
                setTimestamp(now);
                moveOn(LoaderState.WRITING, LoaderState.DONE);
            } catch (JSONException | IOException e) {
                context.deleteFile(temp);
                moveOn(LoaderState.WRITING, LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException { save(context, filename); }

        public void writeFile(Context context, String filename) throws IOException { save(context, filename); }

        public void writePlaylist(Context context, String filename) throws IOException { save(context, filename); }

        private void setTimestamp(long time) {
            timestamp = time;
            timestampMillis = time;
            savedAt = time;
            savedTime = time;
            savedTimeMillis = time;
        }

        /** Goes from {@code from} to {@code to} unless the state changed meanwhile (a cancel): false then. */
        private boolean moveOn(LoaderState from, LoaderState to) {
            return STATE.compareAndSet(this, from, to);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("ownerClass", playlist.ownerClass)
                    .put("source", playlist.source == null ? null : playlist.source.name());
            try {
                for (Field field : FIELDS) {
                    json.put(field.getName(), field.get(playlist));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.typeName()));
            }
            return json.put("items", items);
        }

        /** The playlist of {@code json}; null when cancelled meanwhile. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                JSONObject item = array.getJSONObject(i);
                String uri = item.getString("uri");
                items.add(new AudioItem(uri, text(item, "title"), text(item, "description"),
                        AudioItem.TrackType.of(item.getString("type"), uri)));
            }
            String source = text(json, "source");
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), text(json, "ownerClass"),
                    source == null ? null : PlaylistSource.valueOf(source), items);
            try {
                for (Field field : FIELDS) {
                    field.set(playlist, text(json, field.getName()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file could not be read or written, or held no playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isFailed() { return hasFailed(); }

        public boolean isAborted() { return hasFailed(); }

        /** Not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isWaiting() { return isPending(); }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isLoading() { return isReading(); }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isSaving() { return isWriting(); }

        /** Reading or writing. */
        public boolean isRunning() {
            return isReading() || isWriting();
        }
    }

    /** Another name of {@link PlaylistLoader}, with its own name of the cancelled state. */
    public static class Loader extends PlaylistLoader {
        public static final class State {
            public static final LoaderState CANCELLED = LoaderState.CANCELLED;
        }

        public Loader() {
        }

        public Loader(Playlist playlist) {
            super(playlist);
        }
    }

    /** Another name of {@link PlaylistLoader}, with its own name of the cancelled state. */
    public static class Storage extends PlaylistLoader {
        public static final class State {
            public static final LoaderState CANCELLED = LoaderState.CANCELLED;
        }

        public Storage() {
        }

        public Storage(Playlist playlist) {
            super(playlist);
        }
    }
}
