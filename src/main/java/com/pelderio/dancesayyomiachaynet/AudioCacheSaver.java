package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME ({@link AudioCacheService#getCacheMap})
 * to that internal file, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.pelderio.dancesayyomiachaynet.extra.";
    private static final String BROADCAST = "com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The short notification of a cache helper running in the foreground, on AudioCacheService's channel. */
    static Notification notification(Context context, int textId) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName));
    }
}
