/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to the rest of the app through local broadcasts. Requests arrive as intents with a LOAD, EXPAND,
 * SAVE or CANCEL action, and the worker thread handles them one at a time in onHandleIntent. A
 * cancel request is instead acted on as soon as it is delivered, in onStartCommand, by flagging
 * the current loader and expander. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can query progress through the static helpers. The
 * loaded or expanded playlist is kept in a static field, which later expand and save requests read
 * back.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService, so all non-cancel work runs serially on one worker thread and the service
 * stops itself once its queue is empty.
 */
public class Audio371561_PlaylistManager extends IntentService {
    /**
     * Full action strings for the four request types; onHandleIntent and onStartCommand match
     * incoming intents against them exactly.
     */
    private static final String ACTION_PREFIX =
    "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST =
        "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.CANCEL";

    // Broadcast events
    private static final String BROADCAST_PREFIX =
    "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.";
    /**
     * Actions of the local broadcasts sent to receivers; each one carries extras such as the
     * filename, the playlist id or the status name.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread flag these objects while
     * the worker thread is using them; savePlaylist also reuses the loader field for its save
     * object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts send its name, and
     * onDestroy reads it to avoid cancelling a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel request arrives; interrupts loading and expansion. */
    private volatile boolean cancelled;

    /** Keep track of the playlist currently maintained in RAM, so that it can be
     * saved to file after expansion. */
    private static Playlist currentPlaylist;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio371561_PlaylistManager() {
        super("Audio371561_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    public static String getPrefix() { return getActionPrefix(); }
    
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylistFile, so a file of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio371561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found a stale file
     * or found no file; each failure case sets a matching status first.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) return null;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Reject a file older than the allowed age
                long diff = start - loader.timestamp;
                // A negative diff means the file timestamp is later than the load start. Example:
                // max age 86400000, start 100000000, timestamp 10000000 gives diff 90000000, which
                // is over the limit, so the status becomes STALE.
                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the new playlist here, before onHandleIntent
                // checks for cancellation and sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }           

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so it works from any component with a
     * context even when this service is not running; it returns UNKNOWN if nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get last status from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(
            "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of an
            // enum constant.
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * Shared static state: the playlist from the last successful load or expansion; an EXPAND or
     * SAVE request with no playlist here fails.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static Playlist getPlaylist() { return getCurrentPlaylist(); }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio371561_PlaylistManager.currentPlaylist = playlist;
    }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * Delegates to isLoadingOrExpanding, so it returns true only while the stored status is
     * LOADING or EXPANDING.
     */
    static boolean hasPlaylist(ContextWrapper context) { return isLoadingOrExpanding(context); }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * Delegates to isSavingOrExpanding, so it returns true while the stored status is SAVING or
     * EXPANDING, not after SAVED.
     */
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster is created here, before any intent is handled, because every handler
        // path may send a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(
            this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save object, so it is left alone to let the
        // write finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch first records an in-progress status and then ends
     * with a matching success or error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms (one day); createLoadIntent always
                // sends 0, which disables the limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // An absent or empty filename is an error at once, and the loader is never
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                    // Cancellation takes priority over the load result, so a playlist loaded just
                    // before a cancel is still reported as CANCELLED_LOADING and not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored statically before the broadcast, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The broadcast carries the status set inside loadPlaylistFile (NOT_FOUND,
                        // STALE or ERROR_LOADING) so that receivers can tell the reasons apart.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds a new playlist from the current one plus tracks from resource
                // arrays, so a playlist must already be loaded.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The four extras default to 0 and must each name an existing string-array
                    // resource, or getStringArray throws.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is set; savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    boolean promptToOverwrite = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Carries over the id and name, and below the description,
                                // creator, image and link, so the expanded playlist keeps the old
                                // metadata.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                oldPlaylist.name);
                                if (expander != null) {
                                    final String[] urls =
                                        resources.getStringArray(filesId);
                                    final String[] titles =
                                        resources.getStringArray(titlesId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                    final String[] trackTypes =
                                        resources.getStringArray(trackTypesId);

                                    expander.description =
                                        oldPlaylist.description;
                                    expander.creator =
                                        oldPlaylist.creator;
                                    expander.image =
                                        oldPlaylist.image;
                                    expander.link =
                                        oldPlaylist.link;

                                    // urls, titles, descriptions and trackTypes are passed as
                                    // parallel arrays, so entries at the same index are expected
                                    // to describe the same track.
                                    playlist = 
                                        expander.addTracks(urls, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // A cancel from onStartCommand during addTracks or build is checked first, so
                    // it overrides any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the old playlist, before the static field is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so its SAVED or ERROR_SAVING
                        // broadcast follows the EXPANDED one.
                        if (promptToOverwrite) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored statically; if none is stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Only the action intercepted in onStartCommand...
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a loader or
     * expander that the worker thread is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service; onDestroy then cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included; the CANCEL branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException leaves saved false, which leads to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the save object is why onDestroy checks for SAVING
            // before cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                        filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached for both rejected arguments and failed writes, so every failed save sends
        // exactly one error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored value together, so broadcasts and the static getStatus
     * helper report the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
            "com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional; each caller passes whichever one identifies the
     * failed request, or neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and why, since all errors share
        // one broadcast action.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Extra keys shared by request intents and outgoing broadcasts; senders and receivers must use
     * these same strings.
     */
    private static final String EXTRA_PREFIX =
    "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
}
