package com.pelderio.dancesayyomiachaynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as Android runs it, with Robolectric as its host: the launcher opens a screen, the screen binds a live
 * AudioService, and every intent the app starts reaches its service. Each bundled track is one second of audio
 * tagged "Artist of &lt;file&gt;" (the host's part: Robolectric plays no real media).
 */
final class AppHost implements AutoCloseable {
    /**
     * Prefix of the app's action and extra names.
     */
    static final String APP = "com.pelderio.dancesayyomiachaynet.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    final AudioService audioService;
    /** Intents the app started for services other than AudioService, oldest first. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    AppHost() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            // The folder ends in the screen name after its first five characters: "Audio371566"
            // gives "Audio371566/playlist_837893_686137_371566".
            String folder = screen + "/playlist_837893_686137_" + screen.substring(5);
            // Each screen lists its files under "<screen>_track_files". When that array is
            // missing, the id is 0 and getStringArray throws.
            int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
            for (String file : app.getResources().getStringArray(files)) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + file)) {
                    DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
                    // Duration 1000 ms, with no preparation delay.
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + file);
                }
            }
        }
        player = Robolectric.buildService(AudioService.class).create();
        audioService = player.get();
        // Binding AudioService hands every screen the binder of the one created service, the same
        // one the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(APP + "audio.action.START", null, app, AudioService.class)));
    }

    /** Opens a screen from the launcher as a user does, and lets it start playing. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // Clicks the screen's row at its position in the launcher's list. A class not in that
        // array gives -1.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(screens).indexOf(screen.getSimpleName()));
        // Built from the intent the launcher started, so the screen gets its extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** Lets the main thread and the services run: hands each started intent to its service. */
    void run() {
        // At most ten rounds, so services that keep starting services cannot loop forever.
        // Anything left stays queued for the next run().
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each delivery gets a new start id, as Android gives one.
                player.withIntent(intent).startCommand(0, ++startId);
            } else {
                started.add(intent);
            }
        }
    }

    /** The row of a screen's track list at a position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView has no rows until it is measured and laid out. Positions past the fixed
        // 480x800 area give null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row of a screen's track list and picks an entry of its context menu. */
    void choose(Activity screen, int position, int entry) {
        row(screen, position).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches by the entry's text, and every matching entry is clicked.
            if (screen.getString(entry).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        run();
    }

    /** Lets the app's background tasks and the main thread run until {@code done}, at most ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout it returns quietly, so callers assert on done themselves.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // The sleep gives background threads such as the app's AsyncTasks time to finish.
            Thread.sleep(5);
            run();
        }
    }

    @Override
    public void close() {
        player.destroy();
    }
}
