/*
 * Checks Audio371573's track-info dialog for a live stream. The title should join the stream name
 * and the song from /7.html, and the status block should come from the screen's string resources.
 * The description should show the stream URL instead of the track's description, and the artist
 * and year views should be hidden.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio371573, whose track-info dialog is built around its own closures' fields. */
@RunWith(RobolectricTestRunner.class)
public class Audio371573Test {
    @Test
    public void aLiveStreamShowsItsNameSongStatusAndUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields are in constructor order: 12 current listeners, status 1, 45 peak, 500
            // max, 10 unique, bitrate 128, then the song.
            byte[] body = "<html><body>12,1,45,500,10,128,Artist - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try (AppHost host = new AppHost()) {
            host.audioService.setPlaylist(new Playlist.PlaylistExpander("Audio371573/playlist_837893_686137_371573", null)
                    .addTracks(new String[] {"track1.wav", stream}, new String[] {"Track 1", "Radio"},
                            new String[] {"", "About the radio"}, new String[] {"asset", "live"}).build());
            Audio371573 screen = host.open(Audio371573.class).get();
            host.choose(screen, 1, R.string.audio_context_menu_track_info);
            host.runUntil(() -> screen.showingTrackInfo);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The line.separator property holds the same value that System.lineSeparator returns.
            String separator = System.getProperty("line.separator");
            assertEquals("Radio" + separator + separator + "Artist - Song", AppHost.text(dialog, R.id.title_text));
            // Building the expected lines from the same resources and arguments keeps the check
            // independent of their wording. The listener line takes the current count 12 and the
            // unique count 10.
            assertEquals(screen.getString(R.string.metadata_status_online) + separator
                    + screen.getString(R.string.metadata_current_listeners, 12, 10) + separator
                    + screen.getString(R.string.metadata_peak_listeners, 45) + separator
                    + screen.getString(R.string.metadata_max_listeners, 500) + separator
                    + screen.getString(R.string.metadata_bitrate, 128), AppHost.text(dialog, R.id.shoutcast_text));
            // The track was given "About the radio" as its description, yet the assertion expects
            // the stream URL in this view.
            assertEquals(stream, AppHost.text(dialog, R.id.description_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
