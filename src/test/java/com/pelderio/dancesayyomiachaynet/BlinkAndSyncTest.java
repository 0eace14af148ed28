/*
 * Runs each test once for each screen class in the parameter list, opening the screen in an
 * AppHost that also holds the audio service. One test samples the current-time label's visibility
 * while playing and again while paused. The other saves the service's playlist, loads it back
 * through the screen's own playlist manager and checks that the service keeps the same track
 * playing.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screens whose blink and playlist sync were mended: the current-time label
 * blinks while paused only, and a playlist their manager loads again keeps the track the service plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BlinkAndSyncTest {
    /**
     * "{0}" labels each run with the screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio371569.class},
                {Audio371572.class},
        });
    }

    private final Class<? extends Activity> screenClass;

    public BlinkAndSyncTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /** The visibilities the current-time label takes over 1.5 s of main-thread time. */
    private static Set<Integer> timeLabel(Activity screen) {
        Set<Integer> seen = new HashSet<>();
        // Fifteen samples taken 100 ms apart; each idleFor runs the timers due by then, so a label
        // toggling within 1.5 s shows both visibilities.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        try (AppHost host = new AppHost()) {
            Activity screen = host.open(screenClass).get();
            assertTrue(host.audioService.isPlaying());
            // While playing, the label must be seen visible at every sample.
            assertEquals(Collections.singleton(View.VISIBLE), timeLabel(screen));

            screen.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(host.audioService.isPaused());
            assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeLabel(screen));
        }
    }

    @Test
    public void reloadedPlaylistKeepsTheServicesCurrentTrack() throws Exception {
        try (AppHost host = new AppHost()) {
            Activity screen = host.open(screenClass).get();
            screen.findViewById(R.id.next).performClick();
            host.run();
            Playlist playing = host.audioService.getPlaylist();
            assertEquals("Track 2", host.audioService.getCurrentItem().title);

            // The manager's action, class and file name are all built from the screen's simple
            // name, e.g. Audio371569 gives Audio371569_PlaylistManager and
            // Audio371569_playlist.json.
            String name = screenClass.getSimpleName();
            new Playlist.PlaylistLoader(playing).save(host.app, name + "_playlist.json");
            Intent load = new Intent(AppHost.APP + name + ".PlaylistManager.action.LOAD", null, host.app,
                    Class.forName(AppHost.APP + name + "_PlaylistManager"))
                    .putExtra(AppHost.APP + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
            // Starting the manager as a service runs the load through its normal command path.
            Robolectric.buildService(Class.forName(load.getComponent().getClassName()).asSubclass(Service.class), load)
                    .create().startCommand(0, 1);
            // Waits until the service holds a different Playlist instance, so the assertions below
            // check the reloaded one.
            host.runUntil(() -> host.audioService.getPlaylist() != playing);
            assertNotSame(playing, host.audioService.getPlaylist());
            // After the swap, the second track is still current and still playing.
            assertEquals("Track 2", host.audioService.getCurrentItem().title);
            assertTrue(host.audioService.isPlaying());
        }
    }
}
