/*
 * Runs each request on the IntentService worker thread. It reads the named internal file into a
 * fresh map, registers that map under the file name, and reports the outcome as a local broadcast
 * whose action ends in the result.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the internal cache-map file FILENAME into a new map and registers it ({@link AudioCacheService#putCacheMap})
 * before broadcasting LOADED; FILE_NOT_FOUND or ERROR leave the registry alone. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.pelderio.dancesayyomiachaynet.extra.";
    private static final String BROADCAST = "com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // The map has no remove listener. It is registered only after read returns, so a
            // half-read file never replaces a registered map.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Also covers a map file with another version, which read rejects.
            result = "ERROR";
        }
        // Echoes the file name and the caller's MERGE_AND_DELETE flag (false when absent), so the
        // receiver can match the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
