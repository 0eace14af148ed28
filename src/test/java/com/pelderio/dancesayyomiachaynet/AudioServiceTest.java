/*
 * Drives the audio service under Robolectric the way screens do, by starting it with intents, then
 * checks the local broadcasts, playback state, position and foreground notification that result.
 * Setup registers the two bundled tracks with the shadow media player as one-second media. It then
 * subscribes a receiver that turns each broadcast into a short string in a shared list, creates
 * the service and reaches the instance through its binder. Each helper that sends an intent or
 * advances main-looper time drains that list, so each assertion sees only the broadcasts caused by
 * the step just taken.
 */
package com.pelderio.dancesayyomiachaynet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service driven by the intents the screens send: playback, its broadcasts and its notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the action and extra names the service uses; the receiver strips APP +
     * "broadcast." to get the bare action name.
     */
    private static final String APP = "com.pelderio.dancesayyomiachaynet.";
    /**
     * Asset folder holding track1.wav and track2.wav; setUp opens both from here so the shadow
     * player knows each track the playlist points at.
     */
    private static final String FOLDER = "Audio371549/playlist_837893_686137_371549";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last drain, in arrival order; the receiver appends and
     * played() empties it.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example APP + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED"; only actions
            // added to the filter in setUp arrive, so the prefix is always there.
            String action = intent.getAction().substring((APP + "broadcast.").length());
            // Picks the one extra worth recording per action; POSITION_CHANGED and TRACK_CHANGED
            // get null and are logged bare.
            String extra = action.equals("STATE_CHANGED") ? "STATE" : action.equals("ERROR") ? "ERROR_MESSAGE"
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? "NOW_PLAYING_TEXT" : null;
            // Records strings such as "STATE_CHANGED Playing"; an empty now-playing text leaves a
            // trailing space, which is what the stop assertions match.
            events.add(extra == null ? action : action + " " + intent.getStringExtra(APP + "extra." + extra));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented on every send so each startCommand gets a new start id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Makes the shadow name a file descriptor by its start offset, so the source the service
        // builds from an open asset equals the key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[]{"track1.wav", "track2.wav"}) {
            // The asset is opened only to read its offset; try-with-resources closes the
            // descriptor once the key is made.
            try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + track)) {
                media(DataSource.toDataSource("asset@" + fd.getStartOffset()));
            }
        }
        IntentFilter filter = new IntentFilter();
        // Adds the default category so that broadcasts carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        // Registered before the service is created, so nothing it broadcasts from creation on is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding with the START intent returns the service's binder, whose serviceRef leads back
        // to the instance the controller drives, giving the tests direct access to its getters and
        // setters.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(
                new Intent(APP + "audio.action.START", null, app, AudioService.class))).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** One second of audio, ready at once. */
    private static void media(DataSource source) {
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so a track is
        // prepared at once and completes after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Sends an intent as a screen does and returns the broadcasts it led to. */
    private List<String> send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling for zero time still runs tasks already due, so broadcasts posted by the command
        // are delivered before the list is drained.
        return played(Duration.ZERO);
    }

    private List<String> send(String action) {
        return send(new Intent(action, null, app, AudioService.class));
    }

    /**
     * TRACK_INDEX picks the track; the first test sends -1 to resume the paused track instead of
     * choosing one.
     */
    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index);
    }

    /** Plays on for {@code time} and returns the broadcasts meanwhile. */
    private List<String> played(Duration time) {
        // Advances the main looper's clock by time and runs every task due meanwhile, including
        // the shadow player's completion callbacks; one second finishes a one-second track.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Copies and then clears, so the next call returns only later broadcasts.
        List<String> sent = new ArrayList<>(events);
        events.clear();
        return sent;
    }

    /**
     * Builds the two-track playlist from resource arrays, then walks play, pause, resume, next,
     * previous, natural track ends under each repeat mode and an explicit stop, checking the
     * broadcasts in order at each step.
     */
    @Test
    public void playsPausesSkipsAndFollowsTheRepeatModeWhenATrackEnds() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = FOLDER;
        builder.identifier = APP + "Audio371549";
        Playlist playlist = builder.withTracks(app, R.array.Audio371549_track_files, R.array.Audio371549_track_titles,
                R.array.Audio371549_track_descriptions, R.array.Audio371549_track_types).build();
        service.setPlaylist(playlist);

        // A fresh play sends preparing, track change, playing and then the title; with no
        // preparation delay all four arrive within one idle.
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Track 1"), send(play(0)));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // 1000 is the duration registered for each track in setUp.
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent must open the owning screen and mark that
        // it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(APP + "Audio371549", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        assertEquals(asList("STATE_CHANGED Paused"), send(service.getPauseAction()));
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        assertEquals(asList("STATE_CHANGED Playing"), send(play(-1)));   // the play button resumes
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Track 2"), send(service.getNextAction()));
        // Previous from track 2 goes back to index 0; its broadcasts are not checked.
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());

        // Repeat off: track 1 ends, track 2 plays, then the playlist ends.
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Track 2"), played(Duration.ofSeconds(1)));
        // With repeat off, track 2's end stops playback: state Stopped, now-playing text emptied,
        // position -1 and no notification left.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), played(Duration.ofSeconds(1)));
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, track 2 ends after one second and playback wraps to index 0.
        send(play(1));
        played(Duration.ofSeconds(1));
        assertEquals(0, playlist.getCurrentIndex());                      // wrapped
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, three seconds span three ends of the one-second track, yet no broadcast
        // is sent and the index stays 0.
        assertEquals(asList(), played(Duration.ofSeconds(3)));            // loops
        assertEquals(0, playlist.getCurrentIndex());
        // An explicit stop sends the same two broadcasts as a natural end of the playlist.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), send(service.getStopAction()));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    /**
     * A play that names a playlist the service does not hold fires the given load intent and
     * waits; once the manager has loaded the playlist the remembered track plays, and playing an
     * entry whose source throws reports an error.
     */
    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadItAndAnUnplayableTrackIsAnError() throws Exception {
        String good = "http://127.0.0.1/good.mp3";
        String bad = "http://127.0.0.1/bad.mp3";
        // The good source is one second long; setting the bad one makes the shadow player throw
        // the IOException.
        media(DataSource.toDataSource(good));
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
        String id = "Audio371549/loaded_by_the_manager";
        // Track 0 is the unplayable entry and track 1 the playable one.
        Playlist saved = new Playlist.PlaylistExpander(id, "Saved").addTracks(new String[]{bad, good},
                new String[]{"Bad", "Good"}, new String[]{"", ""}, new String[]{"remote", "remote"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "pending.json");

        Intent load = Audio371549_PlaylistManager.createLoadIntent(app, "pending.json");
        // No broadcast yet: the service only fires the pending intent and holds the request for
        // track 1.
        assertEquals(asList(), send(play(1).putExtra(APP + "extra.PLAYLIST_ID", id)
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0))));
        // The pending intent starts the manager service; the test checks it carries the load
        // action.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager's load synchronously on the test thread.
        Robolectric.buildService(Audio371549_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        // The held index 1 now plays, so the title is "Good".
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Good"), played(Duration.ZERO));
        assertEquals(id, service.getPlaylist().id);
        // The loaded playlist names no owner: the notification opens the screen its id names.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(APP + "Audio371549", open.getComponent().getClassName());

        // Switching to the unplayable track stops playback and reports an error that names the
        // track's title.
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Bad"), send(play(0)));
    }
}
