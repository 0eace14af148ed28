/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) as an IntentService, so each request runs in order on one worker thread. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readers without binding to the service. Results go out
 * as local broadcasts, and the playlist from the latest successful load or expand is kept in a
 * static field that later expand and save requests start from. A cancel request reaches
 * onStartCommand on the main thread and flags the running loader or expander.
 */
package com.pelderio.dancesayyomiachaynet;

import static com.pelderio.dancesayyomiachaynet.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelderio.dancesayyomiachaynet.Playlist.PlaylistExpander;
import com.pelderio.dancesayyomiachaynet.Playlist.PlaylistLoader;
import com.pelderio.dancesayyomiachaynet.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371566_PlaylistManager extends IntentService {

    /**
     * Shared root for action and broadcast names; it also gives the preferences file its name.
     */
    private static final String ACTION_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own root, so receivers must read them with these keys and not with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The action prefix without its trailing dot, used as the SharedPreferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(
            0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; broadcastLoadedPlaylist and
     * broadcastExpandedPlaylist replace it just before they broadcast.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio371566_PlaylistManager() {
        super("Audio371566_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio371566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted; intents built elsewhere without this extra default to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled; on
     * each of these except cancellation it sets the matching status first, and on cancellation the
     * status stays LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new PlaylistLoader();

        PlaylistStatus playlistStatus = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds the limit and STALE is returned; a timestamp in the future gives a
                    // negative age and is also treated as stale.
                    long age = currentTime - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(FRESH);
                    // The audio service is told about the new playlist before onHandleIntent
                    // broadcasts it.
                    AudioService.playlistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    playlistStatus = ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                playlistStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = ERROR_LOADING;
            }
            // Left null on success, staleness and cancellation, which set their status elsewhere
            // or not at all.
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when nothing is stored; the stored text
     * must match a constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    public static String getPrefix() { return getActionPrefix(); }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }
    static void setPlaylist(Playlist p) { setLastPlaylist(p); }

    /**
     * A null or empty playlist reference or filename skips saving and ends in ERROR_SAVING with an
     * error broadcast, as an IOException does; only a successful save broadcasts PLAYLIST_SAVED
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // The save loader replaces any earlier load loader in the shared field, which
            // onDestroy relies on when it checks for SAVING.
            loader = new PlaylistLoader(playlist);
            //noinspection ConstantConditions
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREFS_STATUS, playlistStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load unless a save is in progress
        if (status != SAVING && loader != null && (loader.isWaiting() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        // cancel expanding
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A result counts only if no cancellation is flagged: the service-wide flag,
                    // the loader, or an expander still held from an earlier expand in this same
                    // instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(filename, playlist);
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion builds on the playlist from the last load or expand, so one of those
                // must have succeeded first, or the request ends in ERROR_EXPANDING.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    String oldPlaylistId = oldPlaylist.id;
                    // Resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing filename still passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        //noinspection ConstantConditions
                        if (resources != null)  {
                            // The new playlist keeps the old id, title, description, settings,
                            // options and extras, with the resource tracks added.
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.settings = oldPlaylist.settings;
                                expander.options = oldPlaylist.options;
                                expander.extras = oldPlaylist.extras;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Checked after building, because a cancel can arrive from the main thread
                    // while addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // The audio service gets the old playlist object, while
                        // broadcastExpandedPlaylist then stores and announces the new one.
                        AudioService.playlistExpanded(oldPlaylist);
                        broadcastExpandedPlaylist(playlist);
                        if (saveAfterExpanding) {
                            // Runs only after the expanded broadcast, so receivers see EXPANDED
                            // before any saving broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no playlist
                // yet or the filename is null or empty.
                setStatus(SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset within an instance, so later queued loads and expands
                // in the same instance are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which flags the loader and expander again if they
                // are still waiting or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getLastPlaylist gets this playlist.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the old one, so a later expand or save starts from
            // it.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
