/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose extras carry the filename, playlist
 * id or status name. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers can query progress without a service instance. A
 * successful load stores the static current playlist, expanding reads and replaces it, and saving
 * writes whatever it holds. A cancel intent is handled in onStartCommand on the main thread,
 * flagging and stopping the loader or expander that the worker may be running.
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

public class Audio371548_PlaylistManager
extends IntentService {
    public static final String ACTION_LOAD = "com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.CANCEL";
    /**
     * Created in onCreate, so every broadcast path relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance; it is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist and is only replaced after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read by the worker in onHandleIntent;
     * nothing in this class sets it back to false, so this instance treats later load and expand
     * intents as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio371548_PlaylistManager() {
        super("Audio371548_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.LOAD", null, context, Audio371548_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
        // Multiplying the day length by zero gives a max age of 0, which loadPlaylist treats as no
        // age limit; without this extra, onHandleIntent would default to one day.
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 * 0L);
        return intent;
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file, leaving the reason
     * in status; only a full read sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long msecs = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
                // A negative age means the stored timestamp is later than now, and is treated as
                // stale. Example: maxAgeMillis 86400000 and a timestamp two days old gives an age
                // of 172800000, so the result is STALE and null.
                long ageMilliseconds = msecs - this.loader.timestamp;
                if (maxAgeMillis > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it reflects the last write by
     * any instance; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return status;
        if (!sharedPreferences.contains("STATUS")) return status;
        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        // The first 62 characters of ACTION_LOAD are the package and class part up to and
        // including the dot before "action", which the action and broadcast strings share; the
        // extra keys use a different prefix and do not match it.
        return ACTION_LOAD.substring(0, 62);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only success returns early with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException ie) {
                ie.printStackTrace();
                // fall through
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a static getStatus call made right after sees the new value;
     * its boolean result is ignored.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == Audio371548_PlaylistManager.getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio371548_PlaylistManager.getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio371548_PlaylistManager.getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only while it is reading or writing and no save is in
        // progress, so a save is left to finish when the service is destroyed.
        if (!(PlaylistStatus.SAVING == this.status || this.loader == null || !(this.loader.isReading() || this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the expander only if it is running or queued.
        if (!(this.expander == null || !this.expander.isRunning() && !this.expander.isQueued())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled in arrival order, so a load queued before
        // an expand finishes setting currentPlaylist first.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation, so isLoadingOrExpanding reports true from
            // the first moment the job starts.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
            // The default of one day applies only when the intent lacks the extra;
            // createLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns because onStartCommand can flip these
            // flags from the main thread during the read; the check takes priority over a null or
            // loaded result.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Sent when loadPlaylist returned null; the status extra tells receivers whether it
            // was STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist == null) return;
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before broadcasting so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            Audio371548_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
            // without one it fails at once with ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio371548_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // The four resource ids name string arrays of track files, titles, descriptions and
            // types, which the expander combines into tracks; each defaults to 0 when absent.
            int filesResId = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
            // Saving after expansion is requested by a boolean extra and skipped for an empty
            // filename.
            boolean shouldBeSaved = !"".equals(filename) && intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander copies description, category, artwork and metadata from the
                        // current playlist so the built playlist keeps them alongside the id and
                        // title given to its constructor.
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.artwork = playlist.artwork;
                        this.expander.metadata = playlist.metadata;
                        expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand wins over a built result, so the current playlist is not
            // replaced.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before the broadcast, so a
                    // following save intent writes the expanded version.
                    Audio371548_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                }
                if (!shouldBeSaved) return;
                // The save runs on the same worker pass, so its SAVING, SAVED or ERROR_SAVING
                // status follows EXPANDED directly.
                this.savePlaylist(expandedPlaylist, filename);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever getCurrentPlaylist holds; a null playlist is reported by savePlaylist
            // as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio371548_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
        } else {
            // A cancel intent reaches the worker queue only after onStartCommand has already acted
            // on it, so here it needs no further work.
            if (!ACTION_CANCEL.equals(action)) return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is intercepted here, on the main thread, because onHandleIntent would only see it
        // after the running job finished; the in-flight loader and expander are flagged directly
        // so they can stop early.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, cancel included, is still passed to IntentService so it is queued and its
        // start id tracked.
        return super.onStartCommand(intent, flags, startId);
    }
}
