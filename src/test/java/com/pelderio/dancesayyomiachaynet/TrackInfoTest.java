/*
 * Tests the track-info background tasks under Robolectric against a loopback HttpServer that
 * serves /7.html with a status and page the test sets. run executes a task, then polls the main
 * looper until the expected number of callbacks has landed in got or ten seconds pass. The
 * metadata tests feed ShadowMediaMetadataRetriever either tags for an asset descriptor or an
 * exception for a URL. The status tests parse a comma-separated 7.html body and check how a
 * malformed page, an unknown scheme and an HTTP 500 are reported.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: tags through MediaMetadataRetriever, live status from a SHOUTcast 7.html page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * These three are shared between the test thread and the server's handler thread, hence
     * volatile.
     */
    private volatile int status;
    private volatile String page;
    private volatile String userAgent;
    /**
     * Every listener appends here; run clears it first and returns it.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers any /7.html request with the current status and page, and records its User-Agent
        // for the live-status test.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        // The stream uri's path is /;stream.mp3 on the server's port; the status tests rely on the
        // task requesting /7.html from that same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task as the app does and waits for its callbacks (delivered on the main looper). */
    @SafeVarargs
    private final <P> List<Object> run(AsyncTask<P, Void, ?> task, int callbacks, P... params) throws Exception {
        got.clear();
        task.execute(params);
        // Each 5 ms pass idles the main looper so callbacks posted by the task can run. The loop
        // stops once enough results arrive or after 10 s, and the equality check then fails on too
        // few or too many.
        for (long end = System.currentTimeMillis() + 10000; got.size() < callbacks && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(callbacks, got.size());
        return got;
    }

    @Test
    public void tagsOfAnAssetAndOfAFileReachTheListener() throws Exception {
        String path = "Audio371549/playlist_837893_686137_371549/track1.wav";
        // The transform names every file-descriptor source asset@ plus its offset, so the shadow
        // retriever keys tags by the track's start offset inside the asset file, probed first.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor probe = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            offset = probe.getStartOffset();
        }
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        TrackInfoListener listener = got::add;
        // The task gets a freshly opened descriptor of the same asset, whose start offset equals
        // the probed one, so it finds the three tags.
        TrackInfo info = (TrackInfo) run(new AssetMetadataTask(listener), 1,
                RuntimeEnvironment.getApplication().getAssets().openFd(path)).get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("2011", info.year);

        // A file or URL the retriever cannot read gives null (the closures show title and description only).
        String url = "http://127.0.0.1/missing.mp3";
        // An empty header map makes this key match a URL source opened without headers.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfoLoaded(TrackInfo tags) {
                got.add(String.valueOf(tags));
            }
        };
        // String.valueOf turns a null TrackInfo into "null", so the check proves the callback ran
        // with null.
        assertEquals("null", run(new StreamMetadataTask(callback), 1, url).get(0));
    }

    @Test
    public void liveStatusComesFromTheServersSevenHtmlPage() throws Exception {
        status = 200;
        // Traced through the assertions below: 12 current listeners, online 1, peak 45, max 500,
        // unique 10, bitrate 128. Everything after the sixth comma, commas included, becomes the
        // song title with its trailing space trimmed.
        page = "<html><head></head><body>12,1,45,500,10,128,Artist, The - Song, Part 2 </body></html>";
        MetadataLoadTask.ResultListener listener = new MetadataLoadTask.ResultListener() {
            @Override
            public void onLoadResult(ShoutcastInfo info) {
                got.add(info);
            }

            @Override
            public void onButtonClicked(String uri, int code) {
                got.add(code);
            }
        };
        ShoutcastInfo info = (ShoutcastInfo) run(new StreamInfoFetcher(listener), 1, streamUri()).get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(45, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
        // The assertion message shows the actual header if it lacks Mozilla.
        assertTrue(userAgent, userAgent.contains("Mozilla"));
    }

    @Test
    public void failuresGiveTheirCodeForTheStreamUriThenAnEmptyResult() throws Exception {
        StreamInfoFetcher.DownloadListener listener = new StreamInfoFetcher.DownloadListener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                got.add(info);
            }

            @Override
            public void onDownloadState(String uri, int code) {
                got.add(uri + " " + code);
            }
        };
        status = 200;
        // "ten" in the unique-listeners slot breaks parsing. The expected order is the failure
        // callback with the stream uri and -1, then the shared empty instance.
        page = "<html><body>12,1,45,500,ten,128,Song</body></html>";
        List<Object> malformed = run(new MetadataLoadTask(listener), 2, streamUri());
        assertEquals(streamUri() + " -1", malformed.get(0));
        assertSame(StreamInfo.empty(), malformed.get(1));

        // An unknown scheme is reported as -3; only the first of its two callbacks is checked.
        assertEquals("bogus://x -3", run(new MetadataLoadTask(listener), 2, "bogus://x").get(0));

        // A 500 status with a well-formed page is reported as -2, so the result turns on the
        // status, not the body; the second callback must be the shared empty instance.
        status = 500;
        page = "<html><body>12,1,45,500,10,128,Song</body></html>";
        List<Object> httpError = run(new MetadataLoadTask(listener), 2, streamUri());
        assertEquals(streamUri() + " -2", httpError.get(0));
        assertSame(ShoutcastInfo.empty(), httpError.get(1));
    }
}
