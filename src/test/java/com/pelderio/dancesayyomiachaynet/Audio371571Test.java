/*
 * Checks a live stream whose /7.html body holds no status line. The track-info dialog should still
 * open, titled with the track's own name, and opening it a second time should send no second
 * status request.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio371571 as its user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio371571Test {
    @Test
    public void aLiveStreamWithAMalformedStatusPageIsNotAskedAgain() throws Exception {
        // An AtomicInteger is used because the handler runs on the server's thread while the test
        // thread reads the count.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<html><body>not a status line</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try (AppHost host = new AppHost()) {
            host.audioService.setPlaylist(new Playlist.PlaylistExpander("Audio371571/playlist_837893_686137_371571", null)
                    .addTracks(new String[] {"track1.wav", stream}, new String[] {"Track 1", "Radio"},
                            new String[] {"", ""}, new String[] {"asset", "live"}).build());
            Audio371571 screen = host.open(Audio371571.class).get();
            // Each round opens the dialog from the context menu and waits for it. It then cancels
            // the dialog and runs the host, so the next round starts with no dialog showing.
            for (int open = 1; open <= 2; open++) {
                host.choose(screen, 1, R.string.audio_context_menu_track_info);
                host.runUntil(() -> screen.showingTrackInfo);
                assertTrue(screen.showingTrackInfo);
                // With no parsed status, the title is the track title alone, without the song line
                // that the other live-stream tests expect.
                assertEquals("Radio", AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
                ShadowDialog.getLatestDialog().cancel();
                host.run();
            }
            // Only one request reached the server over both openings.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
