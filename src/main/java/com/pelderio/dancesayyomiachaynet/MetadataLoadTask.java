package com.pelderio.dancesayyomiachaynet;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page {@code /7.html} of the stream's server
 * (scheme, host and port of the stream URI). Its body holds
 * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * In onPostExecute a failure first gives {@code onError(uri, code)} ({@link #MALFORMED}, {@link #BAD_URL}
 * or {@link #IO_ERROR}); then {@code onResult} always comes, with the info or {@link ShoutcastInfo#empty()}.
 */
class MetadataLoadTask extends AsyncTask<String, Void, ShoutcastInfo> implements BlinkTask {
    /** The page has no {@code <body>} of seven fields with six numbers. */
    private static final int MALFORMED = -1;
    /** The page could not be fetched (refused, timeout, HTTP error). */
    private static final int IO_ERROR = -2;
    /** The stream URI is not a usable http(s) URL. */
    private static final int BAD_URL = -3;

    /**
     * Applies to the connect and to each read on its own, so a stalled server holds the task up to
     * 10 s per step.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * A status page is short. Reading stops at 8192 bytes, so a body cut off before its </body>
     * fails BODY and counts as MALFORMED.
     */
    private static final int MAX_PAGE_BYTES = 8192;
    /** SHOUTcast v1 sends its HTML pages only to browsers; other clients get the audio. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * DOTALL lets the body span lines, the reluctant .*? stops at the first </body>, and
     * CASE_INSENSITIVE also takes <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The result of a {@link MetadataLoadTask}. The task calls {@code onError} (on failure) and then
     * {@code onResult}; each other name forwards down its chain, so a listener overrides any one of them.
     */
    interface ResultListener {
        default void onResult(ShoutcastInfo info) { onShoutcastInfo(info); }

        default void onShoutcastInfo(ShoutcastInfo info) { onMetadataLoaded(info); }

        default void onMetadataLoaded(ShoutcastInfo info) { onLoadResult(info); }

        default void onLoadResult(ShoutcastInfo info) { onLoaded(info); }

        /**
         * Takes the wider StreamInfo, which every ShoutcastInfo is. The result chain ends here and
         * does nothing by default.
         */
        default void onLoaded(StreamInfo info) { }

        /** {@code uri} is the stream URI the task was given; {@code code} one of the task's error codes. */
        default void onError(String uri, int code) { onLoadFailed(uri, code); }

        default void onLoadFailed(String uri, int code) { onFailed(uri, code); }

        default void onFailed(String uri, int code) { onButtonClicked(uri, code); }

        /**
         * The error chain ends here. A listener that overrides none of the error names drops
         * failures silently.
         */
        default void onButtonClicked(String uri, int code) { }
    }

    private final ResultListener listener;
    private String uri;
    private int error;

    MetadataLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first URI is used. The task needs at least one, and the field carries it to
        // onPostExecute.
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        String scheme = stream.getScheme();
        String host = stream.getHost();
        // Any other scheme, or a URI without host such as a relative path, is BAD_URL.
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || host == null || host.isEmpty()) {
            error = BAD_URL;
            return null;
        }
        String page;
        try {
            page = fetch(new URL(scheme, host, stream.getPort(), "/7.html"));
        } catch (IOException e) {
            error = IO_ERROR;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = MALFORMED;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result always means failure, and doInBackground set error before returning it.
        if (info == null) {
            listener.onError(uri, error);
        }
        // The listener never receives null.
        listener.onResult(info != null ? info : ShoutcastInfo.empty());
    }

    /** The first {@link #MAX_PAGE_BYTES} bytes of the page. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                // read may return fewer bytes than asked, so the loop fills the buffer until it is
                // full or the stream ends. Bytes beyond the buffer are never read.
                for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1; ) {
                    length += n;
                }
            }
            // A multibyte character cut at the 8192-byte limit decodes as a replacement character.
            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        } finally {
            // Runs also when getInputStream throws, which HttpURLConnection does for an HTTP error
            // status.
            connection.disconnect();
        }
    }

    /** The info in the page's body, or null when the page is malformed. The title keeps its commas. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 leaves the title's own commas in the last field: "12,1,45,500,10,128,A, B"
        // gives the title "A, B".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around a number are allowed. A value that is not an int, or is out of int
                // range, makes the page malformed.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
