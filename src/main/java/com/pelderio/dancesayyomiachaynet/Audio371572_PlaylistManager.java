/*
 * Loads, expands and saves playlists on a background worker thread, as a queued intent service
 * driven by action-tagged intents. Each outcome is announced through local broadcasts, and the
 * latest status is saved to private preferences so that the static is-loading, is-expanding and
 * is-saving queries can read it from anywhere. Load and save go through Playlist.PlaylistLoader.
 * Expansion feeds four string-array resources into a Playlist.PlaylistExpander. The static current
 * playlist is shared state: a successful load or expansion sets it, and expand and save read it.
 * Cancel requests arrive on the main thread and set volatile flags that the worker thread checks
 * after each step.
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

public class Audio371572_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    static final String ACTION_LOAD = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The product is computed in int as 86,400,000, which fits the int range before it is widened
     * to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;                                  // 24 hrs
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS";

    private static final String ACTION_BROADCAST_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    static final String PREFERENCES_FILENAME = "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * This is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread. It also supplies the status extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander fields are volatile so that onStartCommand and onDestroy, which run
     * on the main thread, see the objects the worker thread is currently using and can cancel
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets this flag, nothing clears it. Later requests handled by the same
     * service instance therefore also take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives any single service instance for as long as the process lives.
     * It is the input for expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Both the action constants and the broadcast constants begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. Intents without
     * the extra fall back to the 24-hour default.
     */
    static Intent createLoadIntent(final Context context, final String playlistUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio371572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored enum name
     * back to its constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = Enum.valueOf(PlaylistStatus.class, statusName);
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loading;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * EXPANDING also counts as saving, because an expand request can end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return saving;
    }

    /**
     * The name passed to the superclass is the name of the worker thread that runs onHandleIntent.
     */
    public Audio371572_PlaylistManager() {
        super("Audio371572_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set up before any intent is handled, so every broadcast helper can rely on it
        // being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupt work that is still in progress
        if (status != PlaylistStatus.SAVING) {
            // Outside the SAVING state, an active loader is cancelled. While saving, the loader is
            // left running so that its write can complete.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before the extras are checked, so even an invalid request
                // first reports LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistUrl = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistUrl != null && !"".equals(playlistUrl)) {
                    Playlist playlist = loadPlaylist(playlistUrl, maxAgeMillis);
                    // Cancellation is checked after the load returns and takes priority over any
                    // result. The expander check can also match a cancelled expander left from an
                    // earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistUrl, null);
                    } else {
                        // A null result without cancellation covers the NOT_FOUND, STALE and
                        // ERROR_LOADING cases. The not-loaded broadcast carries whichever status
                        // loadPlaylist stored.
                        if (playlist != null) {
                            // Besides broadcasting, this call makes the loaded playlist the static
                            // current playlist.
                            broadcastPlaylistLoaded(playlistUrl, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(playlistUrl);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistUrl, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local so that a reassignment elsewhere
                // cannot change the input partway through expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                int resourceFilesResId = 0;
                int resourceTitlesResId = 0;
                int resourceDescriptionsResId = 0;
                int resourceTrackTypesResId = 0;
                String filenameToSave = null;
                boolean saveExpandedPlaylist = false;

                if (playlist != null) {
                    playlistId = playlist.basePath;
                    resourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resourceDescriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test. If the save flag is
                    // set, savePlaylist then rejects the null name with ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.basePath);
                    } else {
                        final Resources res = getResources();
                        if (playlist != null && res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.basePath, playlist.metaBasePath);
                            if (expander != null) {
                                // All four resource IDs must be supplied. The default of 0 is not
                                // a valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] resourceFiles = res.getStringArray(resourceFilesResId);
                                String[] resourceTitles = res.getStringArray(resourceTitlesResId);
                                String[] resourceDescriptions = res.getStringArray(resourceDescriptionsResId);
                                String[] resourceTrackTypes = res.getStringArray(resourceTrackTypesResId);

                                // The base playlist's title, description, cover image and
                                // highlights text are copied so that the expanded playlist keeps
                                // them.
                                Playlist.PlaylistExpander props = expander;
                                props.title = playlist.title;
                                props.description = playlist.description;
                                props.coverImageRelativeUrl = playlist.coverImageRelativeUrl;
                                props.highlightsAndDefaultLoopText = playlist.highlightsAndDefaultLoopText;

                                expandedPlaylist = props.addTracks(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander is checked before any result is published, so a
                    // playlist built during cancellation is neither stored nor broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast, so receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastPlaylistExpanded(expandedPlaylist.basePath);
                        }

                        // The save runs on the same worker thread, so the EXPANDED status is then
                        // overwritten by SAVING and then by SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds. A null playlist or filename
                // produces ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect at
        // once instead of waiting behind queued work. The super call still queues the cancel
        // intent, which onHandleIntent ignores.
        if (intent != null) {
            final String action = intent.getAction();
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

    /**
     * Age is the load start time minus the loader's timestamp. For example, with the 86,400,000 ms
     * default, a timestamp 3,600,000 ms before the start gives an age of 3,600,000 and the
     * playlist is loaded as FRESH. A timestamp after the start gives a negative age and the result
     * is STALE. Returns null whenever no playlist was created.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartTimeMillis = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled, non-failed read sets no status here and leaves LOADING in place.
                // The caller then records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long receivedHeaderTimestamp = loader.timestamp;
                    final long ageMillis = loadStartTimeMillis - receivedHeaderTimestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the shared field, which lets a cancel
     * request or onDestroy reach the writer.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the static status queries see the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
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

    /**
     * Unlike the error broadcast, this one always includes the filename, even when it is null.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing. Otherwise the static current playlist is set before sending,
     * so receivers can read it right away.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.basePath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the playlist ID, with no status or filename.
     */
    private void broadcastPlaylistExpanded(final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename. The SAVED status is available through readStatus.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
