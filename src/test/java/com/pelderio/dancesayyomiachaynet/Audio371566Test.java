/*
 * Drives Audio371566 through its launcher entry and checks each user action against the
 * AudioService that AppHost binds. The actions are play and pause, next and previous, the shuffle
 * and repeat menu items, sharing, the notification-sound context entry, and how an untitled track
 * is shown. Each test gets a new AppHost before it runs and closes it afterward, so the service is
 * destroyed between tests.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The first audio screen, opened from the launcher and used as its user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio371566Test {
    private AppHost host;
    private Audio371566 screen;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    /**
     * Opening is kept separate from start so a test can give the service a playlist first, as the
     * untitled-track test does.
     */
    private void open() {
        screen = host.open(Audio371566.class).get();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * host.run after the click hands any intent the screen started to the service before the test
     * reads the service's state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void playPauseNextAndPreviousDriveThePlayer() {
        open();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 1", host.audioService.getCurrentItem().title);
        assertEquals("Track 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, only the pause button shows; after pausing, the two buttons swap.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());

        // The bundled playlist opens on Track 1, with Track 2 next, so next and then prev return
        // to the start.
        click(R.id.next);
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChoicesReachTheService() {
        open();
        // clickMenuItem calls the screen's menu handler directly, and the modes are read from the
        // service with no host.run in between. These checks therefore pass only if the handler
        // reaches the service within the call.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // Both off choices come last, to check that they replace the earlier on choices.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share intent is read from Robolectric's record of activities the screen started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSoundReachesTheRingtoneService() {
        open();
        // The test mounts external storage and grants the write permission after the screen is
        // open and before the entry is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.choose(screen, 1, R.string.audio_context_menu_notification_sound);
        // AppHost collects intents aimed at services other than AudioService. The last one
        // collected is the request sent to SetRingtoneService.
        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        String extra = AppHost.APP + "SetRingtoneService.";
        // Row 1 is the second bundled track, track2.wav. The folder is the screen's own asset
        // folder, and the type sent is 2.
        assertEquals("track2.wav", ((AudioItem) sent.getParcelableExtra(extra + "AUDIO_ITEM")).uri);
        assertEquals("Audio371566/playlist_837893_686137_371566", sent.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(2, sent.getIntExtra(extra + "RINGTONE_TYPE", 0));
    }

    @Test
    public void aTrackWithoutTitleIsShownAsSuch() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio371566/playlist_837893_686137_371566", null);
        // The first track gets an empty title, and the assertions expect the track_has_no_title
        // string in its place, both in the row and in the dialog.
        host.audioService.setPlaylist(builder.addTracks(new String[] {"track1.wav", "track2.wav"}, new String[] {"", "Track 2"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        open();
        assertEquals(screen.getString(R.string.track_has_no_title), AppHost.text(AppHost.row(screen, 0), android.R.id.text1));
        host.choose(screen, 0, R.string.audio_context_menu_track_info);
        host.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.track_has_no_title), AppHost.text(info.getWindow().getDecorView(), R.id.title_text));
        // The description is also empty, and its view is hidden rather than left blank.
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }
}
