package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download in a cache map that is not AudioCacheService's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH): the registered map, else the file's, else a new one gets KEY
 * pinned and DOWNLOADED at PATH, and is written to that file; then SAVED (with the AUTOPLAY extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.pelderio.dancesayyomiachaynet.extra.";
    private static final String BROADCAST = "com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // no such file yet: start from the new map
                }
            }
            map.setPath(key, new File(path).getName());
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            result = new Intent(BROADCAST + "SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            result = new Intent(BROADCAST + "ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "KEY", key));
    }
}
