/*
 * Checks what happens when Audio371562's playlist manager loads a saved copy of the playing
 * playlist. The service should take the new Playlist object but stay on the track it had moved to.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio371562 opened from the launcher and used as its user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio371562Test {
    @Test
    public void aReloadedPlaylistKeepsTheTrackTheServicePlays() throws Exception {
        try (AppHost host = new AppHost()) {
            Audio371562 screen = host.open(Audio371562.class).get();
            Playlist playing = host.audioService.getPlaylist();
            Audio371562_PlaylistManager manager = Robolectric.buildService(Audio371562_PlaylistManager.class).create().get();
            // The SAVE intent is handled with the service's own playlist set as the manager's last
            // one.
            Audio371562_PlaylistManager.setLastPlaylist(playing);
            manager.onHandleIntent(new Intent(Audio371562_PlaylistManager.ACTION_SAVE)
                    .putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371562_playlist.json"));
            // Moving on after the save means the current track now differs from the one that was
            // playing when the copy was written.
            screen.findViewById(R.id.next).performClick();
            host.run();
            assertEquals("Track 2", host.audioService.getCurrentItem().title);

            // The manager loads the saved playlist back: a new Playlist with the id the service plays.
            manager.onHandleIntent(Audio371562_PlaylistManager.buildLoadIntent(host.app, "Audio371562_playlist.json"));
            host.run();
            // A distinct object shows the load replaced the playlist. Track 2 still being current
            // shows the position was kept.
            assertNotSame(playing, host.audioService.getPlaylist());
            assertEquals("Track 2", host.audioService.getCurrentItem().title);
        }
    }
}
