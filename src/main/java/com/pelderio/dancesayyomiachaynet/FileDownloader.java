/*
 * Turns each download request intent into a file on disk plus a series of local broadcasts.
 * Requests queue on the IntentService worker thread and reach onHandleIntent, which checks for a
 * cancel and calls fetch to write the body and report progress. Cancel intents take a second path:
 * onStartCommand stores them in cancelTimes as they arrive, so a download already running sees
 * them between buffer reads. Every broadcast is built by result and carries the URI and cache file
 * name, so receivers can match it to its request.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads tracks for AudioCacheService, one request at a time: an HTTP GET (Accept header, redirects followed)
 * into a temporary file renamed to TO_PATH at the end. Each request broadcasts DOWNLOADING and PROGRESS, then ends
 * with exactly one of DOWNLOADED, CANCELLED or ERROR. CANCEL is handled as it arrives, in onStartCommand.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.pelderio.dancesayyomiachaynet.extra.";
    private static final String BROADCAST = "com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.";
    private static final String CANCEL = "com.pelderio.dancesayyomiachaynet.FileDownloader.action.CANCEL";
    /**
     * lastProgress starts at 0, so the first chunk always sends PROGRESS; after that, at least
     * this long passes between progress broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Applies separately to connecting and to each read, so a slow but steady download never times
     * out.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Latest cancel time per URI: requests for that URI made no later are stopped or skipped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be fetching an earlier request. A
        // later cancel for the same URI replaces the stored time, and a cancel without TIMESTAMP
        // stores 0.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 1500 stops requests stamped 1000 or 1500 but not one stamped 2000.
        // Requests without TIMESTAMP count as 0, so any cancel for their URI stops them.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || CANCEL.equals(request.getAction())) {
            return; // cancels are handled in onStartCommand
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        String cacheFileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");

        Intent end = null;
        // TO_PATH must be present, because new File(null) throws.
        File target = new File(toPath);
        if (isCancelled(uri, timestamp)) {
            end = result("CANCELLED", uri, cacheFileName);
        } else if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            send(result("DOWNLOADING", uri, cacheFileName).putExtra(EXTRA + "TO_PATH", toPath));
            end = fetch(request, uri, target, timestamp, cacheFileName);
        }
        // end is also null when the target exists and OVERWRITE is unset. DOWNLOADED then reports
        // the existing file without a DOWNLOADING broadcast before it.
        if (end == null) {
            end = result("DOWNLOADED", uri, cacheFileName)
                    .putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        send(end);
    }

    /** GETs the URI into the target through a temporary file; returns the CANCELLED or ERROR broadcast, or null when done. */
    private Intent fetch(Intent request, String uri, File target, long timestamp, String cacheFileName) {
        // The body goes to the ".part" file, so the target path never holds a partial download; it
        // only appears through the rename.
        File temp = new File(target.getPath() + ".part");
        String error;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; list entries must match this lowercase
            // form exactly.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any 2xx passes: 204 / 100 is 2, while 404 / 100 is 4.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mime)) {
                error = "Unacceptable content type " + mime;
            } else {
                // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        // Checked before each write, so a cancel takes effect within one buffer of
                        // data.
                        if (isCancelled(uri, timestamp)) {
                            temp.delete();
                            return result("CANCELLED", uri, cacheFileName);
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            send(result("PROGRESS", uri, cacheFileName).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total).putExtra(EXTRA + "TO_PATH", target.getPath()));
                        }
                    }
                }
                // If the rename fails, the temp file is deleted below and ERROR is sent.
                if (temp.renameTo(target)) {
                    return null;
                }
                error = "Cannot write " + target.getPath();
            }
        } catch (IOException e) {
            // Covers timeouts, refused connections and a temp file that cannot be opened.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached by every error path; the cancel path deletes the temp file itself before
        // returning.
        temp.delete();
        return result("ERROR", uri, cacheFileName).putExtra(EXTRA + "ERROR_MESSAGE", error);
    }

    private static Intent result(String what, String uri, String cacheFileName) {
        return new Intent(BROADCAST + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFileName);
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
