/*
 * Each intent is handled on the IntentService worker thread: onHandleIntent maps the requested
 * RingtoneManager type to a label, a public folder and a media-store flag column, then runs copy,
 * register and setActualDefaultRingtoneUri in that order, since each step needs the one before it
 * (first the file on disk, then its content uri). An IOException or RuntimeException in any of the
 * three steps ends the request. The file is deleted, a failure toast is shown and ERROR is
 * broadcast. Toasts are posted to the main looper because the worker thread has no UI looper.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound, as the screens' track menus ask: copies the bundled
 * asset or the remote file into the type's public folder, registers it with the media store and makes it the
 * default sound of that type. Tells the user with a toast and broadcasts RINGTONE_SET or ERROR (LocalBroadcastManager).
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.pelderio.dancesayyomiachaynet.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Applied separately to connecting and to each read, so a slow but steady download is not cut
     * off after 20 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 20000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing extra gives 0, which matches none of the three cases, so the request falls to
        // default and reports ERROR without touching storage.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        int label;
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                Log.w(TAG, "Invalid type: " + type);
                broadcast(new Intent(PREFIX + "ERROR"));
                return;
        }
        String typeLabel = getString(label);
        // A live stream has no file to copy, so it is refused before any folder is created.
        if (item.type.isLiveStream()) {
            toast(getString(R.string.unable_to_set_live_stream, typeLabel));
            broadcast(new Intent(PREFIX + "ERROR"));
            return;
        }
        File file = null;
        try {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            // The file name is the uri's last path segment, e.g. "songs/beat.mp3" gives
            // "beat.mp3"; an existing file of that name in the folder is overwritten when write
            // opens it.
            file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            copy(item, intent.getStringExtra(AUDIO_FOLDER), file);
            Uri uri = register(file, item.title, column);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot set " + item.uri + " as the " + typeLabel, e);
            // file is still null only if the failure came before it was built; otherwise the
            // copied or partly copied file is removed, so a failed request leaves no file in the
            // public folder.
            if (file != null) {
                file.delete();
            }
            toast(getString(R.string.unable_to_set_sound, typeLabel));
            broadcast(new Intent(PREFIX + "ERROR"));
            return;
        }
        toast(getString(R.string.sound_set, item.title, typeLabel));
        // The success broadcast carries the item and type so receivers can tell which request
        // finished; ERROR broadcasts carry no extras.
        broadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(AUDIO_ITEM, item).putExtra(RINGTONE_TYPE, type));
    }

    /** Copies the bundled asset (path rule of the activities) or downloads the remote file into {@code file}. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder
            // opens the uri as it is.
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            // openFd only works for assets stored uncompressed; otherwise it throws an
            // IOException, which onHandleIntent treats as a failed request.
            try (InputStream in = getAssets().openFd(path).createInputStream()) {
                write(in, file);
            }
            return;
        }
        HttpURLConnection http = (HttpURLConnection) new URL(item.uri).openConnection();
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request. Any status other than 200 throws here, so an
            // error page body is never written out as audio.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            try (InputStream in = http.getInputStream()) {
                write(in, file);
            }
        } finally {
            // Runs whether the copy succeeded or threw, releasing the connection either way.
            http.disconnect();
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns -1; only the n bytes read are written,
            // since a read can return fewer bytes than the buffer holds.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The file's media-store uri: a new row flagged for the type, replacing any earlier row of the same file. */
    private Uri register(File file, String title, String column) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(column, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting any row with the same path first keeps the store from holding two rows for one
        // file when a track is set again, so the new row carries only this type's flag.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        // insert returns null when the provider rejects the row; throwing sends that case down the
        // same failure path as a failed copy.
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    private void toast(String text) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
