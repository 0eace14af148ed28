/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, chosen by the
 * action of each start intent, and reports every outcome through local broadcasts. Progress is
 * kept in a volatile status field and mirrored into SharedPreferences, so the static query helpers
 * can read it from other components even after the service has stopped. The loaded or expanded
 * playlist lives in a static field, and both EXPAND and SAVE act on it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand on the main
 * thread, which sets flags and cancels the active loader or expander; the worker checks these
 * after each stage.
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

public class Audio371567_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, which includes the Audio371567 segment, while extras
     * use the shorter EXTRA_PREFIX, so receivers must match on these constants rather than
     * rebuilding the strings.
     */
    private static final String PREFIX =
            "com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.pelderio.dancesayyomiachaynet.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds a long value. A value of zero or below turns the age check off, and if the extra is
     * absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus constant name as a string, so receivers can turn it back into the
     * enum with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * SharedPreferences file where setStatus keeps the latest status under STATUS_KEY, and where
     * readStatus looks for it.
     */
    private static final String PREFS_NAME = "com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND sets it, and so
     * does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile makes the
     * latest value visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recently created loader, for reading or for writing, so onStartCommand and
     * onDestroy can cancel work that is in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcast Manager -- handles broadcasts within app
     */
    private LocalBroadcastManager broadcastManager;

    public Audio371567_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio371567_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio371567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check, so this intent loads the file however
        // old it is. An intent without the extra gets the one-day default instead.
        long maxAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Load a playlist from local storage w/o expanding.
     *
     * @param filename      File name of playlist
     * @param maxAgeMillisecs Maximum age of playlist, in milliseconds
     * @return Returns the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        long now;
        long saveTime;
        long age;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            now = System.currentTimeMillis();
            // Reads only the header, which includes savedTime, so a stale file is rejected before
            // the whole playlist is read.
            loader.readHeader(this, filename);
            if (loader.isCancelled()
                    || loader.isFailed()) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            saveTime = loader.savedTime;
            // Example: saved at 1000 and now 5000 gives an age of 4000; with a max age of 3000 the
            // playlist is STALE and null is returned.
            age = now - saveTime;
            if (maxAgeMillisecs > 0L) { // a negative age counts as stale
                if ((age < 0L) || (age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
            }
            // The full read happens only after the header passed. AudioService is told before
            // onHandleIntent sends its broadcast.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on every failure path; the status set above tells the caller why.
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Works from any ContextWrapper, so
     * activities can poll the state of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
     * error broadcast, and so does an IOException while writing. The writing loader is stored in
     * the field so a cancel can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, and commit writes synchronously, so
        // readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The current status goes into every error broadcast, so receivers can tell which stage
        // failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * status set even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING. Otherwise a loader that is still
        // reading or writing is marked CANCELLED as the service goes away.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading()
                || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPreparing()
                || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; the zero set by
                // createLoadIntent disables the check instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L); // 1 day = 86400000L
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist
                            = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any of three sources wins over a result: even a playlist that
                    // did load is dropped, the static playlist is not replaced, and
                    // CANCELLED_LOADING is reported.
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and is sent with the broadcast.
                        if (loadedPlaylist == null) {
                            // Send broadcast to frontend
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        // Send broadcast of playlist id and filename
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist; with none it fails at once with
                // ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four extras must name a string-array resource; the four arrays are
                // handed together to setTrackData.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename does not clear this flag, because "".equals(null) is false;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name, and the remaining metadata is copied
                        // from the current playlist before the track arrays are applied.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.setTrackData(fileNames, titles,
                                    descriptions, trackTypes).expand();
                        }
                    }
                }
                // Checked before the result, so a cancel during expansion is reported as
                // CANCELLED_EXPANDING even when expand returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so the save below and
                        // later SAVE intents write the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs in the same worker call, so status goes from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
        // of waiting behind queued work. The intent is still passed to super, which queues it, and
        // onHandleIntent ignores it.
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
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
