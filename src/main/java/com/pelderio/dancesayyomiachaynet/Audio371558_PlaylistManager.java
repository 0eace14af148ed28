/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * result as a local broadcast. It keeps a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readers. A load reads a
 * file through PlaylistLoader, checks its age, converts it and stores it in the static
 * loadedPlaylist. An expand starts from that stored playlist and four string-array resources,
 * replaces it with the expanded result and can then save it. A cancel intent reaches
 * onStartCommand on the main thread and flips the volatile flags and the loader or expander state,
 * which the worker checks after each step.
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

public class Audio371558_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelderio.dancesayyomiachaynet.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String STATUS_PREFERENCE_NAME = "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * The in-memory copy of the status is what the broadcasts put in EXTRA_STATUS. setStatus keeps
     * it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and stays readable by other code
     * through getLoadedPlaylist. An expand intent needs it to be set first, by a load or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread, while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * The max age is set to 0, and loadPlaylist applies the staleness check only when maxAgeMillis
     * is above 0. Intents built here therefore never end as STALE, and the 24-hour default in
     * onHandleIntent never applies to them.
     */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent(Audio371558_PlaylistManager.ACTION_LOAD_PLAYLIST, null, c, Audio371558_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }
    static Intent getLoadIntent(Context c, String filename) { return buildLoadIntent(c, filename); }

    public Audio371558_PlaylistManager() {
        super("Audio371558_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored value is always written by
     * setStatus from name(), so valueOf maps it back to the same constant. Any other string would
     * make Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }

    /**
     * The field is set before the preference. commit() writes synchronously on the calling thread,
     * so a readStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }

        return;
    }

    /**
     * Carries the current status name, so receivers can tell which step failed, for example
     * ERROR_SAVING or CANCELLED_EXPANDING. The filename and id extras are added only when they are
     * non-null. It depends on broadcastManager, which onCreate sets.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);

        return;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end the same way:
     * ERROR_SAVING followed by an error broadcast. The SAVED broadcast is sent only after save
     * returns. The loader field is replaced here, so a cancel that arrives during a save targets
     * this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Receivers can match every action and broadcast of this service by this shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading here. isSaving below also treats EXPANDING as saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null on every path except success, and the status records why. The possible reasons
     * are ERROR_LOADING, STALE, NOT_FOUND, or an unchanged status when the loader was cancelled.
     * `now` is captured before load runs. For example, with maxAgeMillis 86,400,000 and a
     * timestamp 90,000,000 ms before now, the age exceeds the limit and the result is STALE. A
     * timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long loaded = loader.timestamp;
                long age = now - loaded;

                if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before the caller sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager. It is only valid after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service is destroyed. A loader
        // used for saving is left alone while the in-memory status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms applies only when the extra is absent.
                // buildLoadIntent always puts 0.
                final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hrs
                if (filename == null || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millis);

                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel is dropped. `cancelled` is never reset to false, so once a
                // cancel is handled, every later load in the same instance also takes this branch.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getLoadedPlaylist gets the new playlist.
                        loadedPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = playlist.id;

                // The resource ids default to 0, which is not a valid resource id. getStringArray
                // would then throw Resources.NotFoundException, so callers must supply all four
                // ids.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then rejects the null with ERROR_SAVING.
                boolean should_save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist extended_playlist = null;

                if (cancelled) {
                    extended_playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.randomRepeat);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);

                            // These values are copied from the source playlist so the expanded
                            // playlist keeps the same mode, flags, options and extras.
                            expander.mode = playlist.mode;
                            expander.flags = playlist.flags;
                            expander.options = playlist.options;
                            expander.extras = playlist.extras;

                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            extended_playlist = expander.expand(filenames, titles, descriptions, track_types).build();
                        }
                    }
                }

                // A cancel seen after expansion discards extended_playlist. Neither loadedPlaylist
                // nor the saved file changes.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                else if (extended_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (extended_playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before the broadcast, as in the load branch.
                        loadedPlaylist = extended_playlist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, extended_playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    // The save runs after the EXPANDED broadcast and reports its own result as
                    // PLAYLIST_SAVED or an error broadcast.
                    if (should_save) {
                        savePlaylist(extended_playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again. The explicit set only matters when it returns
                // early.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
