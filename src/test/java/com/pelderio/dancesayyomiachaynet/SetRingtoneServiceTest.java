/*
 * Runs SetRingtoneService synchronously under Robolectric. Each outcome is checked through the
 * local broadcast the service sends, the toast, the saved file, the shadow content resolver's
 * inserts and RingtoneManager's default uri. setSound builds the service intent from an AudioItem,
 * a folder and a type, calls onHandleIntent directly, idles the main looper, and requires exactly
 * one broadcast. Cases cover an asset track set as each of three sound types, a remote file from a
 * loopback HttpServer, a 404 download, a live stream and an unknown type. Each failure ends in the
 * ERROR action with nothing stored.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService run with the intent the screens' track menus send (Audio371549.setRingtoneForItem). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; every key and action used
     * here is P plus a suffix.
     */
    private static final String P = "com.pelderio.dancesayyomiachaynet.SetRingtoneService.";
    /**
     * System property Robolectric reads to decide whether to install its fake media provider.
     */
    private static final String FAKE_MEDIA_PROVIDER = "robolectric.installFakeMediaProvider";
    /**
     * Eight bytes served as /tone.mp3; the saved file must match them byte for byte.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver; setSound clears it before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * JUnit makes a new instance for each test, so this stays null except in the test that starts
     * a server, hence the null check in tearDown.
     */
    private HttpServer server;

    /**
     * Robolectric's FakeMediaProvider plays a scoped-storage caller (targetSdk 30+) and refuses the {@code _data}
     * column, which the real media store takes from this targetSdk-28 app; without it the shadow resolver records
     * the inserts.
     */
    @BeforeClass
    public static void withoutFakeMediaProvider() {
        System.setProperty(FAKE_MEDIA_PROVIDER, "false");
    }

    @AfterClass
    public static void restoreFakeMediaProvider() {
        // Clearing the property, rather than setting it to true, restores Robolectric's default
        // for later test classes in the same JVM.
        System.clearProperty(FAKE_MEDIA_PROVIDER);
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");   // the activities' filter
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for both outcome actions on the local broadcast manager; tearDown unregisters
        // the receiver so receivers do not pile up across tests.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) server.stop(0);
    }

    /** Starts the service as setRingtoneForItem does; returns its one broadcast. */
    private Intent setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        broadcasts.clear();
        // onHandleIntent is called on the created service directly, so the work runs on the test
        // thread and is finished when it returns. Idling the main looper then delivers the local
        // broadcast to receiver.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one broadcast, either RINGTONE_SET or ERROR.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * One-track playlist titled Tone with the given file and type; callers take its item 0.
     */
    private static Playlist playlist(String file, String type) {
        return new Playlist.PlaylistExpander("p", "P").expand(new String[] {file}, new String[] {"Tone"},
                new String[] {""}, new String[] {type}).build();
    }

    /** The sound set: the intent's file, a media-store row flagged for the type, and the type's default uri. */
    private void assertSet(Intent done, int type, String directory, String name, byte[] content, String column)
            throws Exception {
        assertEquals(P + "RINGTONE_SET", done.getAction());
        // getIntExtra falls back to 0 when the extra is missing, which none of the three tested
        // types equals.
        assertEquals(type, done.getIntExtra(P + "RINGTONE_TYPE", 0));
        // The file must be in the type's public external directory, under the given name, holding
        // exactly the source bytes.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the latest insert is checked. It must point DATA at that file's absolute path and
        // set the type's flag column to true.
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(column));
        // The shadow resolver numbers its inserts: the default is the row of the last one.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "Audio371549/playlist_837893_686137_371549";
        Playlist playlist = builder.setResources(app, R.array.Audio371549_track_files, R.array.Audio371549_track_titles,
                R.array.Audio371549_track_descriptions, R.array.Audio371549_track_types).build();
        AudioItem track = playlist.getItem(0);
        byte[] wav;
        // The first track's asset path is the playlist folder plus "/track1.wav"; its bytes are
        // what the saved copies must hold.
        try (InputStream in = app.getAssets().open(playlist.folder + "/track1.wav")) {
            wav = in.readAllBytes();
        }
        // The four arrays are parallel: index i pairs a RingtoneManager type with its public
        // directory, its media-store flag column and the label used in the toast.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] labels = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        // The same track is set three times. Each run adds an insert and assertSet reads only the
        // latest, so earlier runs do not disturb later checks.
        for (int i = 0; i < 3; i++) {
            Intent done = setSound(track, playlist.folder, types[i]);
            assertSet(done, types[i], directories[i], "track1.wav", wav, columns[i]);
            // The broadcast must carry back the item it was given, and the toast must name the
            // track title and the type's label through the sound_set format.
            assertTrue(track.isSameAs(done.getParcelableExtra(P + "AUDIO_ITEM")));
            assertEquals(app.getString(R.string.sound_set, "Track 1", app.getString(labels[i])),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void remoteFileIsDownloadedAndAFailedDownloadLeavesNothing() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers /tone.mp3 with TONE; any other path gets a 404 with length -1 and no body, so
        // gone.mp3 fails.
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/tone.mp3");
            ex.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(TONE);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // A remote item with an empty folder is downloaded and stored as tone.mp3 in the
        // notifications directory.
        Intent done = setSound(playlist(base + "/tone.mp3", "remote").getItem(0), "",
                RingtoneManager.TYPE_NOTIFICATION);
        assertSet(done, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.mp3", TONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // A 404 must end in ERROR with no file in the alarms directory, no default alarm uri, and
        // the unable_to_set_sound toast naming the alarm label.
        assertEquals(P + "ERROR", setSound(playlist(base + "/gone.mp3", "remote").getItem(0), "",
                RingtoneManager.TYPE_ALARM).getAction());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "gone.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamAndUnknownTypeEndInError() {
        // An item of type live must be refused with ERROR and the live-stream toast; no file is
        // written under its name and the ringtone default stays unset.
        AudioItem live = playlist("http://127.0.0.1:1/stream", "live").getItem(0);
        assertEquals(P + "ERROR", setSound(live, "", RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "stream").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // 3 matches none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4), and the
        // asset is the one the first test reads, so the ERROR comes from the type. The empty
        // insert list covers both failed requests.
        assertEquals(P + "ERROR", setSound(playlist("track1.wav", "asset").getItem(0),
                "Audio371549/playlist_837893_686137_371549", 3).getAction());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
