/*
 * Checks that the track-info dialog for a live stream shows the SHOUTcast status that a local HTTP
 * server returns on /7.html. The stream URL points at that server's host and port, and the
 * assertions expect the served values in the dialog.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Audio371560 opened from the launcher and used as its user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio371560Test {
    @Test
    public void aLiveStreamsStatusReachesTheTrackInfoDialog() throws Exception {
        // Port 0 lets the system pick a free port. The test reads it back through getAddress when
        // it builds the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The comma-separated fields follow the ShoutcastInfo constructor order: 12 current
            // listeners, status 1, peak 45, max 500, 10 unique, bitrate 128, and then the song
            // title.
            byte[] body = "<html><body>12,1,45,500,10,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (AppHost host = new AppHost()) {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            host.audioService.setPlaylist(new Playlist.PlaylistExpander("Audio371560/playlist_837893_686137_371560", null)
                    .addTracks(new String[] {"track1.wav", stream}, new String[] {"Track 1", "Radio"},
                            new String[] {"", ""}, new String[] {"asset", "live"}).build());
            Audio371560 screen = host.open(Audio371560.class).get();
            // Position 1 is the live track, the second one added to the playlist.
            host.choose(screen, 1, R.string.audio_context_menu_track_info);
            // runUntil polls because the status arrives from a background task rather than within
            // one run.
            host.runUntil(() -> screen.showingTrackInfo);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The dialog breaks lines with the platform separator, so the expected text is built
            // with it too.
            String newLine = System.lineSeparator();
            assertEquals("Radio" + newLine + newLine + "Artist - Song", AppHost.text(dialog, R.id.title_text));
            // Status 1 shows as online, and the unique count of 10 shares a line with the current
            // count of 12.
            assertEquals("Server is online" + newLine + "Listeners: 12 (10 unique)" + newLine + "Peak listeners: 45"
                    + newLine + "Max listeners: 500" + newLine + "Bitrate: 128 kbps", AppHost.text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }
}
