/*
 * Runs one Robolectric test for each audio screen class listed in screens(), opening each through
 * AppHost. The test checks the first two list rows and that the audio service is already playing
 * track 1. It then picks the track-info entry from row 1's context menu and waits until the dialog
 * shows an artist view before checking its tag fields.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Each audio screen, opened from the launcher: it lists its tracks, plays the first and shows a track's tags. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The "{0}" name labels each run with its screen class, so a failure names the screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio371548.class},
                {Audio371549.class},
                {Audio371551.class},
                {Audio371558.class},
                {Audio371560.class},
                {Audio371561.class},
                {Audio371562.class},
                {Audio371563.class},
                {Audio371565.class},
                {Audio371566.class},
                {Audio371567.class},
                {Audio371569.class},
                {Audio371571.class},
                {Audio371572.class},
                {Audio371573.class},
                {Audio371609.class},
        });
    }

    /**
     * Set once per run through the constructor, from one row of screens().
     */
    private final Class<? extends Activity> screenClass;

    public ScreensTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Test
    public void listsItsTracksPlaysTheFirstAndShowsTrackInfo() throws Exception {
        // try-with-resources closes the AppHost even when an assertion fails.
        try (AppHost host = new AppHost()) {
            Activity screen = host.open(screenClass).get();
            assertEquals("Track 1", AppHost.text(AppHost.row(screen, 0), android.R.id.text1));
            assertEquals("Track 2", AppHost.text(AppHost.row(screen, 1), android.R.id.text1));
            assertTrue(host.audioService.isPlaying());
            assertEquals("Track 1", host.audioService.getCurrentItem().title);

            host.choose(screen, 1, R.string.audio_context_menu_track_info);
            // The dialog's tag views appear later, so the test idles until the artist view exists.
            // For track 2, title and artist are shown and the album row is expected to be hidden
            // (GONE).
            host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
            Dialog info = ShadowDialog.getLatestDialog();
            View dialog = info.getWindow().getDecorView();
            assertEquals("Track 2", AppHost.text(dialog, R.id.title_text));
            assertEquals("Artist of track2.wav", AppHost.text(dialog, R.id.artist_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        }
    }
}
