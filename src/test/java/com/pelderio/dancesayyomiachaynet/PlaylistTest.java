/*
 * Exercises how playlists are built and navigated under Robolectric. One test loads a screen's
 * playlist from its resource arrays and round-trips an item through a Parcel. Another builds
 * three-asset playlists with threeTracks and walks advance and previous under each repeat mode,
 * and with shuffle switched on mid-play. The third starts a loopback HttpServer with an RSS feed,
 * so an "expandable" entry is replaced by its audio enclosures. On that server a 404 makes build
 * return null, and a stalled response lets cancel stop a build running on a worker thread.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Building a playlist (from a screen's arrays, expanding feeds over HTTP) and its next/previous rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used as the Context for the resource arrays and for the playlist
     * builder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of three assets (a.wav, b.wav, c.wav, titled A, B, C) with empty
     * descriptions; callers vary only the repeat and shuffle modes set on the builder before
     * build.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Three");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void buildsAScreensPlaylistFromItsTrackArrays() {
        // Asserts that this screen's arrays hold nothing to expand, so the build below does not
        // depend on any server.
        assertFalse(Playlist.isExpandable(app, R.array.Audio371549_track_types, R.array.Audio371549_track_files));
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Audio371549/playlist_837893_686137_371549";
        builder.identifier = "com.pelderio.dancesayyomiachaynet.Audio371549";
        builder.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        Playlist playlist = builder.withTracks(app, R.array.Audio371549_track_files, R.array.Audio371549_track_titles,
                R.array.Audio371549_track_descriptions, R.array.Audio371549_track_types).build();
        // The screen's arrays hold two tracks. folder and ownerClass must echo the builder's
        // values, and a fresh playlist has no current track (-1).
        assertEquals(2, playlist.size());
        assertEquals("Audio371549/playlist_837893_686137_371549", playlist.folder);
        assertEquals("com.pelderio.dancesayyomiachaynet.Audio371549", playlist.ownerClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        AudioItem first = playlist.getItem(0);
        assertTrue(first.isAsset());
        assertEquals("Track 1", first.title);
        assertEquals(-1, playlist.getCurrentIndex());

        // Reading starts from the current data position, so it is rewound to 0 after writing. The
        // read-back item must count as the same track and keep its description, while an empty
        // item must not.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(first, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(first, back));
        assertEquals(first.description, back.description);
        assertFalse(AudioItem.areSame(first, AudioItem.empty()));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        // Repeat OFF: an AUTOMATIC advance from the initial -1 lands on 0. At the last index, 2,
        // advance returns false and resets the index to -1, and previous at 0 stays at 0.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(off.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.AUTOMATIC));   // the end: AudioService stops
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK: an AUTOMATIC advance replays index 2, while a manual advance still moves on
        // and wraps from 2 to 0.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: advance from 2 gives 0, and previous from 0 gives 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        // SHUFFLE set as a plain field: the order is made on the way, from the current track, each track once.
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        shuffled.setCurrentIndex(1);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // seen starts with the current index, 1. Each advance must give an index not yet in the
        // set, and the loop ends when advance returns false, so 0 and 2 are each visited once for
        // a total of 3.
        Set<Integer> seen = new HashSet<>();
        seen.add(1);
        while (shuffled.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(seen.add(shuffled.getCurrentIndex()));
        }
        assertEquals(3, seen.size());

        // Two playlists built from the same arrays count as the same playlist in the same order,
        // yet matches on them as plain Objects is false; after sameId.shuffle() their orders are
        // expected to differ.
        Playlist sameId = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(off.isSamePlaylist(sameId) && off.hasSameOrder(sameId));
        assertFalse(off.matches((Object) sameId));
        sameId.shuffle();
        assertFalse(off.hasSameOrder(sameId));
    }

    /**
     * Three items: a relative audio enclosure with tags, a video enclosure, and an absolute audio
     * enclosure with no title or description. The assertions below expect the relative URL
     * resolved against the server base and the video left out. They also expect the untagged
     * episode to take the feed entry's title and description.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"/audio/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Video</title><enclosure url=\"/v.mp4\" type=\"video/mp4\" length=\"1\"/></item>"
            + "<item><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    @Test
    public void expandsFeedsServedOverHttpAndFailsOrStopsWithoutThem() throws Exception {
        // Binding to port 0 lets the system pick a free port, which base reads back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // release holds the /slow handler until the finally block counts it down, so that response
        // stays pending while cancel is tried; the 10-second await caps the wait.
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /feed.xml has a body. Every other path, /slow included, gets a 404 with length
            // -1, which sends no body.
            String body = path.equals("/feed.xml") ? RSS : null;
            if (path.equals("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // end the exchange
                }
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A single worker thread runs the slow build so the test thread stays free to cancel it.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The feed entry comes before the asset, so its two episodes take indexes 0 and 1 and
            // track1.wav moves to index 2.
            Playlist playlist = new Playlist.PlaylistExpander("feeds", "Feeds").addTracks(
                    new String[]{base + "/feed.xml", "track1.wav"},
                    new String[]{"Feed", "Track"}, new String[]{"Feed text", ""},
                    new String[]{"expandable", "asset"}).build();
            assertEquals(3, playlist.size());
            assertEquals(base + "/audio/e1.mp3", playlist.getUri(0));
            assertEquals("Episode 1", playlist.getItem(0).title);
            assertEquals("First", playlist.getItem(0).description);
            assertEquals("Feed", playlist.getItem(1).title);               // the entry's own title stands in
            assertEquals("Feed text", playlist.getItem(1).description);
            assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).isAsset());
            assertTrue(playlist.getItem(2).isAsset());

            // A feed that answers 404 makes build return null, not a playlist without that entry.
            assertNull(new Playlist.PlaylistExpander("feeds", "Feeds").addTracks(new String[]{base + "/gone.xml"},
                    new String[]{"Gone"}, new String[]{""}, new String[]{"expandable"}).build());

            Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("feeds", "Feeds").addTracks(
                    new String[]{base + "/slow"}, new String[]{"Slow"}, new String[]{""}, new String[]{"expandable"});
            // The loop polls every 5 ms until the build reports running, and the extra 100 ms
            // gives time for the /slow request to be made. A cancelled build must then return null
            // within 5 seconds, with isCancelled true and isRunning false.
            Future<Playlist> result = worker.submit(slow::build);
            while (!slow.isRunning()) {
                Thread.sleep(5);
            }
            Thread.sleep(100);
            slow.cancel();
            assertNull(result.get(5, TimeUnit.SECONDS));
            assertTrue(slow.isCancelled());
            assertFalse(slow.isRunning());
        } finally {
            // Releasing the latch first lets a still-waiting /slow handler finish, so stopping the
            // server and worker does not leave it blocked for up to 10 seconds.
            release.countDown();
            worker.shutdownNow();
            server.stop(0);
        }
    }
}
