/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and keeping a PlaylistStatus in shared preferences so static
 * helpers can check progress from other components. onHandleIntent picks a branch by intent
 * action: load reads a file through Playlist.PlaylistLoader, expand builds a new playlist from the
 * static currentPlaylist plus string-array resources through Playlist.PlaylistExpander, and save
 * writes currentPlaylist to a file. Cancellation arrives through onStartCommand on the main
 * thread, which sets volatile flags and marks the live loader or expander cancelled while the
 * worker is still busy. The static currentPlaylist is set by successful loads and expansions and
 * read by expand and save.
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

public class Audio371569_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance for as long as the process lives; static
     * accessors let other components read or replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch checks it before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_ACTION_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = PLAYLIST_ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Key under which setStatus stores the status name in the PLAYLIST_PREFS file.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    private static final String PLAYLIST_PREFS = "com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager";

    /**
     * In-memory copy of the last status passed to setStatus; sendErrorBroadcast and the not-loaded
     * broadcast report this value, so status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio371569_PlaylistManager() {
        super("Audio371569_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0; an intent without this extra would get the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio371569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null after recording why in the status: ERROR_LOADING, STALE,
     * NOT_FOUND, or no change when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus;
        Playlist p = null;
        // Kept in a field so onStartCommand or onDestroy can mark this loader cancelled while it
        // reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open leaves the status as it is; onHandleIntent detects the cancel
                // through loader.isCancelled and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p; // Return null
                }
                // The current time is taken before open, so the age is measured from when the load
                // began. Example: a timestamp 3,600,000 ms old with a limit of 86,400,000 passes;
                // a timestamp later than now gives a negative age and counts as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    // Too old or age invalid
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return p; // Return null
                }
                p = loader.readPlaylist(this);
                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);
                // AudioService hears of the playlist here, before onHandleIntent stores it as
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return p; // Return null
    }

    /**
     * Reads the stored status rather than a service field, so it works from any ContextWrapper,
     * including when no service instance exists. Returns UNKNOWN when the key is absent; a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast carrying the filename,
     * or ERROR_SAVING after an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel during the write targets this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify listener(s)
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit writes synchronously, so a static reader such as readStatus sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, which keeps the value from the last setStatus even
     * after the service instance that wrote it is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so it must be set here before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a loader busy reading or writing is not cancelled, so a
        // write in progress is not cut short. An expander that is running or pending is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals overrides the status loadPlaylist set and is
                // reported as CANCELLED_LOADING through the error broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null result here means stale, not found or a load error; the not-loaded
                // broadcast carries that status so receivers can tell these cases apart.
                if (playlist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                } else {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field to a local so a later change to currentPlaylist does not
                // affect this expansion.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist playlist = null;
                final String sourcePlaylistId = source.id;
                boolean savePlaylist = false;
                // Each resource id defaults to 0, which is not a valid resource, so getStringArray
                // would throw Resources.NotFoundException; callers need to supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns off saving. A null filename still reads the flag,
                // and savePlaylist then ends at ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlist = null;
                    sendErrorBroadcast(null, source.id);
                } else if (source != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand can cancel the expansion; the
                        // title, author, description and cover image of the source are copied onto
                        // it.
                        expander = new Playlist.PlaylistExpander(source.id, source.type);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = source.title;
                            expander.author = source.author;
                            expander.description = source.description;
                            expander.coverImage = source.coverImage;
                            // The four arrays are passed in the same order they were read, files,
                            // titles, descriptions, then track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist is
                        // replaced with the expanded one before the broadcast so receivers read
                        // the new playlist.
                        AudioService.onPlaylistExpanded(source);
                        // Notify listener(s)
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist records
                // ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs queued intents one at a time, so
            // a cancel queued behind a long load would not be seen until that load ended. The
            // intent is still passed to super, which queues it, and onHandleIntent does nothing
            // for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
