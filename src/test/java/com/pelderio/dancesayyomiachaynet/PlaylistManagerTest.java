/*
 * Exercises one screen's playlist manager by calling its intent handler directly and reading the
 * single local broadcast each request produces. The tests cover a save and load round trip, the
 * age check that marks an older file stale, a missing file, an unparsable file and a loader left
 * cancelled. They also cover expanding a feed-type track through a local HTTP server and a cancel
 * that turns the next load into an error. The manager's current playlist is set and read through
 * static methods, so the order of steps within a test matters.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A screen's playlist saved and loaded back through its manager's own intents, and the manager's age check. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of this manager's actions and broadcasts; extras use the shared EXTRA prefix instead.
     */
    private static final String PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.";
    private static final String EXTRA = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";
    private static final String FILE = "Audio371572_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts captured during a single handle call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Builds and creates a new manager for each request.
     */
    private Intent handle(Intent intent) {
        return handle(Robolectric.buildService(Audio371572_PlaylistManager.class, intent).create().get(), intent);
    }

    /**
     * Registers a receiver only around the call, so broadcasts from earlier requests are not
     * counted, then asserts exactly one arrived and returns it.
     */
    private Intent handle(Audio371572_PlaylistManager manager, Intent intent) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED",
                "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        broadcasts.clear();
        // Calls the handler on the test thread, so its work is done before the looper is idled.
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered from the main looper, so it must be idled before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void savedPlaylistLoadsBackFreshThenStaleWhenOldAndNotFoundWhenMissing() throws Exception {
        // Builds the screen's two-track playlist with a key, owner class and source, so the round
        // trip can check that each survives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "Audio371572/playlist_837893_686137_371572";
        builder.ownerClass = "com.pelderio.dancesayyomiachaynet.Audio371572";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist saved = builder.setResources(app, R.array.Audio371572_track_files, R.array.Audio371572_track_titles,
                R.array.Audio371572_track_descriptions, R.array.Audio371572_track_types).build();
        saved.description = "Saved with the playlist";
        // SAVE writes whatever playlist is current, so it is set first.
        Audio371572_PlaylistManager.setCurrentPlaylist(saved);
        Intent done = handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", done.getAction());

        // Cleared so that any playlist read afterwards can only have come from the file.
        Audio371572_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio371572_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));   // the screen's request: at most a day old
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file younger than the maximum age gives FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio371572_PlaylistManager.readStatus(app));
        Playlist read = Audio371572_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            // Each track compares equal to the saved one, and its description survives as well.
            assertTrue(read.getItem(i).isSameAs(saved.getItem(i)));
            assertEquals(saved.getItem(i).description, read.getItem(i).description);
        }
        assertEquals(saved.folder, read.folder);
        assertEquals(saved.ownerClass, read.ownerClass);
        assertEquals(saved.source, read.source);
        assertEquals("Saved with the playlist", read.description);

        // Two days old: the same request finds it stale.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
        // Backdates the header timestamp by two days: an age of 172800000 ms exceeds the 86400000
        // ms limit, so the load is refused.
        json.getJSONObject("header").put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = handle(Audio371572_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // No maximum age is given here; an absent file is reported as NOT_FOUND.
        Intent missing = handle(Audio371572_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        try {
            // The loader itself throws FileNotFoundException when opening a file that does not
            // exist.
            new Playlist.PlaylistLoader().open(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers' NOT_FOUND
        }
    }

    @Test
    public void badFileIsNotLoadedAndACancelledLoaderStaysCancelled() throws Exception {
        // Writes a file whose content is not JSON.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Intent bad = handle(Audio371572_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));   // not LOADING, which would stop the next load

        // A Storage loader marked CANCELLED before opening stays cancelled after open, and read
        // returns null instead of a playlist.
        Playlist.PlaylistLoader cancelled = new Playlist.Storage();
        cancelled.state = Playlist.Storage.State.CANCELLED;
        cancelled.open(app, "bad.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(app));
    }

    /** The screen's manager, with a feed served on 127.0.0.1 in place of its track arrays. */
    public static class FeedManager extends Audio371572_PlaylistManager {
        /**
         * Feed address set by the test before the manager runs; static because Robolectric creates
         * the manager instance.
         */
        static String feed;

        @Override
        public Resources getResources() {
            // Wraps the real resources so that everything but string arrays still comes from them.
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Each array asked for has a single entry: the feed address for track files,
                    // "expandable" for track types and "Feed" for the rest, so the playlist holds
                    // one feed track to expand.
                    return new String[]{id == R.array.Audio371572_track_files ? feed
                            : id == R.array.Audio371572_track_types ? "expandable" : "Feed"};
                }
            };
        }
    }

    @Test
    public void expandsThroughTheFeedAndACancelEndsTheNextLoad() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-item RSS feed whose enclosure URL is relative; the test expects it resolved against
        // the server's base.
        byte[] rss = ("<rss version=\"2.0\"><channel><item><title>Episode 1</title>"
                + "<enclosure url=\"/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(rss);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        FeedManager.feed = base + "/feed.xml";
        try {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            builder.key = "Audio371572/playlist_837893_686137_371572";
            // Before expansion the current playlist has only a key; that key comes back as the
            // playlist id in the broadcast.
            Audio371572_PlaylistManager.setCurrentPlaylist(builder.build());
            // Resource ids of the four track arrays; FeedManager answers them with its own
            // one-entry contents.
            Intent expand = new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio371572_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio371572_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio371572_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio371572_track_types);
            Intent expanded = handle(Robolectric.buildService(FeedManager.class, expand).create().get(), expand);
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals(builder.key, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.EXPANDED, Audio371572_PlaylistManager.readStatus(app));
            // Track 0's uri is the enclosure path appended to the server's base.
            assertEquals(base + "/e1.mp3", Audio371572_PlaylistManager.getCurrentPlaylist().getUri(0));
        } finally {
            // stop(0) shuts the server down at once, also when an assertion above failed.
            server.stop(0);
        }

        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        // The cancel goes through startCommand on this instance, and the same instance then
        // handles the next load.
        Audio371572_PlaylistManager manager =
                Robolectric.buildService(Audio371572_PlaylistManager.class, cancel).create().startCommand(0, 1).get();
        Intent cancelled = handle(manager, Audio371572_PlaylistManager.createLoadIntent(app, FILE));
        // That load reports ERROR, and the stored status becomes CANCELLED_LOADING.
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio371572_PlaylistManager.readStatus(app));
    }
}
