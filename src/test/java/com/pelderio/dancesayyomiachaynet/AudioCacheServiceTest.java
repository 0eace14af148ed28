/*
 * Runs AudioCacheService against a local HTTP server without the rest of the app. The test sends
 * the service's intents by calling onStartCommand directly, then builds each helper service from
 * the intent the service started. It observes the results through the local broadcasts, the posted
 * notifications and the cache entries. One test follows a download through save, reload and
 * delete; the other covers a 404, a non-audio content type and a download cancelled mid-transfer.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven by its own intents, its helper services run from the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.pelderio.dancesayyomiachaynet.";
    private static final String MAP_FILE = "audio_cache.dat";
    /**
     * These 30000 bytes are filled in setUp with a repeating 0..255 pattern, so a reordered or
     * truncated file fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[30000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcast actions with the "AudioCache.broadcast." prefix stripped, in arrival
     * order, so a test can compare their positions.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Holds every service controller a test creates, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Holds /slow.mp3 after its first 10000 bytes until the cancel test or tearDown counts it
     * down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * The field is volatile because the server's handler thread writes it and the test thread
     * reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            if (intent.getAction().endsWith("ERROR")) errors.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while the /slow.mp3 handler is blocked on
        // the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            answer(ex, 200, "audio/mpeg", TRACK);
        });
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "audio/mpeg", new byte[0]));
        // This path returns status 200 with an HTML content type, which the failure test expects
        // to be reported as an error naming text/html.
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(TRACK, 0, 10000);
                out.flush();
                // The wait is bounded at ten seconds. An exception here means the client dropped
                // the connection, and the handler simply ends.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 10000, TRACK.length - 10000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // through that manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The latch is released first, so a handler still waiting can finish before the server
        // stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> c : started) c.destroy();
        server.stop(0);
        // Putting null under MAP_FILE keeps the map one test leaves behind away from the next
        // test.
        AudioCacheService.putCacheMap(MAP_FILE, null);
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that the response has no body, as with the 404.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService newCacheService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        started.add(c);
        return c.get();
    }

    private static void send(AudioCacheService acs, String action, String extra, String value) {
        // The extra is named with "extra." under the package prefix, and the start id is always 1.
        acs.onStartCommand(new Intent(P + "AudioCache.action." + action, null, acs, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value), 0, 1);
        // Idling the main looper delivers broadcasts posted during the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the helper service AudioCacheService started last, with the intent it was started with. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // The class check confirms the next started service is the expected helper before building
        // and starting it with that same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds, idling the main looper every
        // time so broadcasts from worker threads arrive. On timeout, the failure message lists the
        // broadcasts received.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(broadcasts), done.getAsBoolean());
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadedTrackIsKeptSavedLoadedBackAndDeleted() throws Exception {
        AudioCacheService acs = newCacheService();
        String key = url("/track.mp3");
        send(acs, "DOWNLOAD", "FROM_URI", key);
        // One notification is up while the download runs; the later check expects none once it has
        // ended.
        assertEquals(1, notifications());
        runStarted(FileDownloader.class);
        await(() -> broadcasts.contains("DOWNLOADED"));
        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertEquals("audio/*", acceptHeader);
        File file = new File(acs.getFilePath(key));
        // The downloaded file sits in the directory of the shared empty cache map.
        assertEquals(new File(AudioCacheMap.emptyMap.getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(key).state);
        assertTrue(acs.getItem(key).pinned);
        assertEquals(0, notifications());

        // a screen binding after the download names the shared cache file: the track is still known
        acs.setCurrent(MAP_FILE);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(acs.isReady(key));

        // asked again: already in cache, nothing started, no notification left behind
        send(acs, "DOWNLOAD", "FROM_URI", key);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // No helper service was started for the repeated request.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications());

        // saved, then loaded back by a new service
        CacheItem saved = acs.getItem(key);
        send(acs, "SAVE_CACHE", "FILENAME", MAP_FILE);
        runStarted(AudioCacheSaver.class);
        await(() -> broadcasts.contains("SAVED"));
        // Index 0 holds the controller of acs, the first one created. Removing and destroying it
        // ends the original service before a fresh one reads the saved file.
        started.remove(0).destroy();
        AudioCacheService.putCacheMap(MAP_FILE, null);
        AudioCacheService reloaded = newCacheService();
        // The new service does not know the key until LOAD_CACHE has run.
        assertFalse(reloaded.isReady(key));
        send(reloaded, "LOAD_CACHE", "FILENAME", MAP_FILE);
        runStarted(AudioCacheLoader.class);
        await(() -> broadcasts.contains("LOADED"));
        CacheItem item = reloaded.getItem(key);
        // The reloaded entry keeps its state, pin and file name, so it resolves to the same path.
        assertEquals(saved.state, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getName(), item.fileName);
        assertEquals(file.getPath(), reloaded.getFilePath(key));

        send(reloaded, "DELETE", "FROM_URI", key);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(reloaded.isCached(key));
    }

    @Test
    public void failedOrCancelledDownloadEndsAndDropsItsNotification() throws Exception {
        AudioCacheService acs = newCacheService();
        // Both failures are checked the same way. The error broadcast names the URL in extra FILE
        // and the cause in ERROR_MESSAGE, the entry ends in ERROR with no file, and the service
        // leaves the foreground with no notification left.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String key = url(path);
            send(acs, "DOWNLOAD", "FROM_URI", key);
            runStarted(FileDownloader.class);
            await(() -> errors.size() > 0);
            Intent error = errors.remove(0);
            assertEquals(key, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, acs.getItem(key).state);
            assertFalse(new File(acs.getFilePath(key)).exists());
            assertTrue(shadowOf(acs).isForegroundStopped());
            assertEquals(0, notifications());
        }

        String key = url("/slow.mp3");
        send(acs, "DOWNLOAD", "FROM_URI", key);
        FileDownloader downloader = runStarted(FileDownloader.class).get();
        // Waiting for DOWNLOADING ensures the transfer has started before it is cancelled. The
        // server holds the response after its first 10000 bytes.
        await(() -> broadcasts.contains("DOWNLOADING"));
        acs.cancelDownload(key);
        // The intent started after cancelDownload goes to the running downloader as its second
        // start, with id 2, instead of to a newly built service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the latch lets the server finish the response, so the downloader is no longer
        // waiting on it.
        slowRelease.countDown();
        await(() -> acs.getItem(key).state == CacheItem.CacheState.CANCELLED);
        File file = new File(acs.getFilePath(key));
        assertFalse(file.exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals(0, notifications());
    }
}
