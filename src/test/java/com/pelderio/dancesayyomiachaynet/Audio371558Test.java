/*
 * Checks Audio371558 when it opens while its playlist manager's STATUS preference reads LOADING.
 * The screen should neither list nor play a playlist of its own. After the manager handles its
 * load intent, the screen should show the titles of a playlist that was saved earlier to the file
 * that load reads.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio371558 opened from the launcher while its playlist manager is busy. */
@RunWith(RobolectricTestRunner.class)
public class Audio371558Test {
    /**
     * MANAGER is the prefix of the manager's actions and also the name of the preferences file
     * that holds its STATUS.
     */
    private static final String MANAGER = "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager";
    private static final String FILE = "Audio371558_playlist.json";

    @Test
    public void whileItsPlaylistLoadsTheScreenWaitsForThatLoad() throws Exception {
        try (AppHost host = new AppHost()) {
            Audio371558_PlaylistManager manager = Robolectric.buildService(Audio371558_PlaylistManager.class).create().get();
            // The SAVE intent is handled while this playlist is set. Setting null afterward leaves
            // no loaded playlist in place when the screen opens.
            Audio371558_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio371558/playlist_837893_686137_371558", null)
                    .addTracks(new String[] {"track1.wav", "track2.wav"}, new String[] {"Saved 1", "Saved 2"},
                            new String[] {"", ""}, new String[] {"asset", "asset"}).build());
            manager.onHandleIntent(new Intent(MANAGER + ".action.SAVE")
                    .putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", FILE));
            Audio371558_PlaylistManager.setLoadedPlaylist(null);

            // A load has started (its first step) when the screen opens: the screen builds no playlist of its own ...
            host.app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            Activity screen = host.open(Audio371558.class).get();
            // A null row at position 0 means the list is empty.
            assertNull(AppHost.row(screen, 0));
            assertFalse(host.audioService.isPlaying());

            // ... and lists the loaded one when the load ends.
            manager.onHandleIntent(Audio371558_PlaylistManager.buildLoadIntent(host.app, FILE));
            // run idles the main looper so the screen can react to the finished load before its
            // first row is read.
            host.run();
            assertEquals("Saved 1", AppHost.text(AppHost.row(screen, 0), android.R.id.text1));
        }
    }
}
