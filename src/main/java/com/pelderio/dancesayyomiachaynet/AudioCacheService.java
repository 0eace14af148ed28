/*
 * Android service that keeps the audio cache state for the app: an AudioCacheMap of cached items,
 * tied to a named cache file, plus a static registry holding maps by file name. Callers send start
 * intents or call the bound public methods. Saving, loading, downloading and cross-file updates
 * run in the AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater services,
 * which report back through local broadcasts. Four receivers registered in onCreate apply those
 * reports to the current map, the set of downloading keys and the active-download count, then
 * re-broadcast them as AudioCache.* events. A foreground notification stays up while downloads
 * run; when the count falls to zero, the map is saved if it changed since the last confirmed save.
 * A save or load of a name already in progress is not started again, and pendingFileName holds a
 * load that waits for the running save to end.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through ServiceBinder and call its public methods directly;
 * started clients use the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheConnection {

    /**
     * Set in onCreate and used both to register the four receivers and to send every AudioCache.*
     * broadcast, so no sending method works before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Null until onCreate registers the receiver and again after onDestroy unregisters it; the
     * null checks keep it registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so startForeground and later progress
     * updates modify one notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download() that have not yet ended; each end report for a
     * tracked key lowers it by one and clamps it at zero. For example, two downloads give 2, the
     * first DOWNLOADED gives 1 and the notification stays, and the second gives 0, which triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Keys with a download in flight. The set is created lazily by addDownloading and set back to
     * null whenever it becomes empty, so every reader treats null as an empty set.
     */
    private Set<String> downloadingKeys;

    /**
     * Name of the cache file whose map is in cacheMap; the empty string means none has been chosen
     * yet, and setCurrent and the loader receiver then adopt the next file given instead of saving
     * first.
     */
    private String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; startSave will not start a second save of this name,
     * and the saver receiver ignores reports for any other name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the plain load in progress, or empty; startLoad skips a repeat of this name, and the
     * loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for this name.
     */
    private String loadingFileName;

    /**
     * Millisecond timestamps compared by hasChanged; lastChangeTime moves on every status change
     * and after a load is applied, and lastSaveTime moves only when the saver confirms SAVED for
     * savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A cache file to load once the running save ends; each saver outcome starts it and clears it,
     * and startLoad clears it itself when it starts that same name.
     */
    private String pendingFileName = "";

    /*
        キャッシュファイル名ごとにAudioCacheMapを保持する
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers the map under the name, or removes the entry when the map is null; a null or empty
     * name is ignored. The registry is static, so it is shared by every instance of this service
     * in the process.
     */
    public static void putCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;

        // Created on the first put; getCacheMap returns null until then.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        } else if (cacheMap != null) {
            cacheMaps.put(cacheFileName, cacheMap);
        } else {
            // A null map means the entry for the name is dropped, not that null is stored;
            // ConcurrentHashMap does not accept null values.
            cacheMaps.remove(cacheFileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        return cacheFileName == null || cacheFileName.length() <= 0 || cacheMaps == null ? null :
                cacheMaps.get(cacheFileName);
    }

    //マップからファイル削除の結果を受け取るコールバック
    private AudioCacheMap.RemoveListener mapCallback = new AudioCacheMap.RemoveListener() {
        // Called by the map after it tries to delete an item's file. On success it broadcasts
        // DELETED with the key and path; otherwise it broadcasts ERROR with a localized message
        // that contains the path.
        @Override
        public final void onRemoved(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFileName; switchCurrentFile and evictCached replace it, and onDestroy sets it
     * to null, which is why the public methods check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Optional extra listener; when set, it receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheConnection.StatusCallback statusCallback;
    /**
     * Attached as statusListener to whichever map is current. Each state change moves
     * lastChangeTime, which makes hasChanged true, and is re-broadcast with the enum constant name
     * and the key.
     */
    private CacheConnection.StatusCallback serviceCallback = new CacheConnection.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Recorded before broadcasting, so a save that a listener of this broadcast triggers
            // already sees the change.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.STATUS", state.name());
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    };

    // マップの保存開始する際->変更点があるかを判断する
    private void saveIfChanged() {
        // A save starts only if something changed after the last confirmed save, and it always
        // targets currentFileName; when that is empty, startSave does nothing.
        if (hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Writes "notfound_" plus the name as true into the service's private preferences;
     * loadIfNotFound reads the same key and never tries that file again. apply writes to disk
     * asynchronously, but the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in the static registry under the same name it passes as the FILENAME
     * extra, then starts AudioCacheSaver. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later and startService before that. A request for a
     * name that is already saving is dropped: while "a" saves, a second save of "a" is ignored
     * until a SAVED, CANCELLED or ERROR report for "a" clears savingFileName.
     */
    private void startSave(String cacheFileName, AudioCacheMap cacheMap) {
        if ( cacheFileName != null && cacheFileName.length() > 0
             && cacheMap != null && !cacheFileName.equals(savingFileName)
        ) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(cacheFileName, cacheMap);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", cacheFileName);
            // Set before the service starts, so a report that arrives immediately already matches.
            savingFileName = cacheFileName;
            ContextCompat.startForegroundService(this, intent);

        }
    }

    /**
     * Saves the current map under a name that may differ from currentFileName; SAVE_CACHE uses
     * this when it names a file explicitly.
     */
    private void saveCurrent(String overrideFileName) {
        startSave(overrideFileName, cacheMap);
    }

    /**
     * Starts AudioCacheLoader as a plain service for the name, unless that same name is already
     * loading. Results arrive in AudioCacheLoaderReceiver.
     */
    final void startLoad(String cacheFileName) {
        if ( cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(loadingFileName)
        ) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            // Clearing here stops the saver receiver from starting this same load a second time
            // later.
            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Makes fileName current. With no registered map, the current map (when merging) or a fresh
     * one is registered under the name and a load is started, so callers have a usable map while
     * the load runs. With a registered map, that map takes over and, when merging, first absorbs
     * the old current map. Both branches end by updating currentFileName.
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            /*
                マップがまだない場合は、とりあえず作成(マージ時は現在のマップを使用)して登録し、ロードを開始する
             */
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapCallback);
            // The listener is reattached because the map may be a new object that has no listener
            // yet.
            cacheMap.statusListener = serviceCallback;
            // When merging, the same map object can now be registered under both the old and the
            // new name.
            putCacheMap(fileName, cacheMap);
            startLoad(fileName);

        } else {
            // The adopted map came from the registry, so it may carry no listeners; these lines
            // make its removals and state changes reach this service.
            map.removeListener = mapCallback;
            map.statusListener = serviceCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                // The registered map receives the old current map's items; AudioCacheMap.merge
                // decides what wins when both hold a key.
                map.merge(cacheMap);
            }
            // From here on, every public method works on the adopted map.
            cacheMap = map;
        }

        currentFileName = fileName;
    }

    /*
        マップに変更があるかを判断します。
        直前セーブ時刻以降に変更点があるか。
    */
    private boolean hasChanged() {
        // Both timestamps start at zero, so this is false until the first change. For example, a
        // change at 1000 and a confirmed save at 1500 give false, and a new change at 2000 gives
        // true.
        return lastChangeTime > lastSaveTime;
    }

    /*
        ロードされたマップを現在のマップとして取り込み、
        元のファイルを削除して見つからない扱いにする
     */
    private boolean evictCached(String fileName) {
        // Works only for a non-empty name other than the current one, and only when the loader has
        // left a map for it in the registry; otherwise it returns false and nothing changes.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

            AudioCacheMap map = getCacheMap(fileName);
            if ( map != null ) {

                if (map != null) {
                    map.removeListener = mapCallback;
                    map.statusListener = serviceCallback;

                    // Direction matters: the loaded map absorbs the current one, becomes current,
                    // and is registered under the current name, so that name now resolves to the
                    // merged contents.
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFileName, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // Deletion runs in a FileDeleteTask, and a failed delete is only logged.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean deleted) {
                                    if (!deleted) {
                                        Log.w("AudioCacheService", "Failed to delete file " + path);
                                    }
                                }
                            }
                    );
                    task.execute(path);
                }
                // Marked right after the delete is scheduled, without waiting for its result, so
                // later loadIfNotFound calls for this name stop at once.
                markNotFound(this, fileName);

                // Only the registry entry for the merged file name is dropped; its map object
                // lives on as cacheMap.
                if (fileName != null && fileName.length() > 0 ) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                // On true, the loader receiver moves lastChangeTime and broadcasts LOADED, so the
                // merged map is saved at the next saveIfChanged.
                return true;
            }
        }
        return false;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later. It is
     * ongoing and set to alert only once, so repeated progress updates change the same
     * notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the part after the last '/', or after the last '\\' when there is no '/'; null gives
     * "". For example, "/data/a/song.mp3" gives "song.mp3", and "song" stays "song".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * ArraySet collapses duplicates, so a key added by download() and again on the DOWNLOADING
     * report is still one entry.
     */
    private void addDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a binder that wraps this instance, through which clients call the
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the channel must exist before
        // startForeground posts on it. It is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.emptyMap instance, is replaced with a fresh
        // map owned by this service before the listener is attached.
        if ( cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = serviceCallback;

        // Listens for the five FileDownloader outcomes; see FileDownloaderReceiver for how each
        // one changes the map and the download count.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new receiver starts with no save in progress, so an old name cannot block the
                // first startSave.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, a new loader receiver starts with no load in progress.
                loadingFileName = "";
            }
        }


        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Receivers are unregistered first, so no further reports reach a service that is shutting
     * down. savingFileName is cleared before saveIfChanged, so a save that was still running
     * cannot block this final save; its SAVED report will no longer be received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can outlive the service in the static registry; detaching the listeners stops it
        // from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removeListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing here beyond getting the service
     * running. START_NOT_STICKY means the system does not recreate the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.START")) {
        } else
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
            // With no FILENAME extra, the current file is used; if both are empty, fileName stays
            // null or empty and startSave ignores it.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0
            ) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set and nothing changed after the last confirmed save, the
            // request is dropped.
            if (intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.ONLY_IF_CHANGED", false)
                && !hasChanged()
            ) {
                // Skip
            } else {
                // Unlike saveIfChanged, this can save under an explicit name that differs from
                // currentFileName.
                saveCurrent(fileName);
            }
        } else
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE: a missing name means reload the current file.
            String fileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0
            ) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI string; the same string identifies the item in the map and
            // in every download broadcast.
            final String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
            // The boolean result is not passed back to the sender of the intent.
            deleteCached(key);
        }
        return START_NOT_STICKY;
    }

    final boolean isDownloading(String key) {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * This and the other send methods below only build an AudioCache.* intent with
     * CATEGORY_DEFAULT and broadcast it locally; they change no state.
     */
    final void sendDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message; it is used for save and load failures and for download
     * errors that came without a message.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed file deletes and by the remove callback; the message is a localized string
     * that contains the path.
     */
    final void sendErrorWithMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already downloading, when a cached copy still exists on disk
     * (state set to READY and ALREADY_IN_CACHE broadcast), or when a new download was started.
     * Returns false with no map, an empty key, or caching turned off in CachePrefs. A new download
     * sets the key to QUEUED, makes sure the cache directory exists, gives the key a fresh file
     * path, starts FileDownloader and puts the service in the foreground.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // すでにダウンロード中なら何もしない
        if (isDownloading(key)) {
            return true;
        }

        if ( cacheMap != null
             && key != null && key.length() > 0
        ) {

             // overwrite skips this cache-hit check; an entry whose file has vanished falls
             // through and is downloaded again.
             if ( !overwrite && cacheMap.isCached(key) ){

                  String path = cacheMap.getFilePath(key);
                 if ((new File(path)).exists()) {

                      cacheMap.setState(key, CacheItem.CacheState.READY);
                      Intent intent = new Intent();
                     intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.ALREADY_IN_CACHE");
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
                     intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH", path);
                     broadcastManager.sendBroadcast(intent);
                      return true;
                 }

            }

             // This check comes after the cache-hit branch, so existing files are still served
             // while caching is turned off.
             if (!CachePrefs.isEnabled()) return false;
             cacheMap.setState(key, CacheItem.CacheState.QUEUED);
             // キャッシュのディレクトリがない場合作ります
             (new File(cacheMap.getDirectory())).mkdirs();
             // The fresh path is stored on the item before the extras are built, so TO_PATH below
             // reads the new path back.
             String path = cacheMap.newFilePath(key);
             cacheMap.setPath(key, path);

             Intent intent = new Intent(this, FileDownloader.class);

             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH",  cacheMap.getFilePath(key) );
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.ACCEPT_HEADER", "audio/*" );
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", autoplay);
             // Tags the download with the file that is current now; the receiver compares this tag
             // with currentFileName to decide which cache file the result belongs to, even after a
             // switch.
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUDIO_CACHE_FILENAME", currentFileName);

             // Timestamp taken at request time and sent along; cancelDownload sends one too.
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TIMESTAMP", System.currentTimeMillis());

             if (autoplayIntent != null) {
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", autoplayIntent);
             }

             // The overwrite parameter only governs the cache check above; the downloader is
             // always sent false.
             intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.OVERWRITE", false);

             // HTMLが返された場合は受け付けない
             ArrayList<String> invalidMimeTypes = new ArrayList<>();
             // Tells FileDownloader to reject a response of type text/html instead of saving it as
             // audio.
             invalidMimeTypes.add("text/html");
             intent.putStringArrayListExtra("com.pelderio.dancesayyomiachaynet.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

             // The count is raised and the service goes foreground before FileDownloader starts,
             // so even an immediate end report finds the count above zero and the notification in
             // place.
             Notification notification = getNotificationBuilder().setContentText("").build();
             ++activeDownloads;
             // Uses the same notification id as the PROGRESS updates, which then modify this
             // foreground notification.
             startForeground(R.id.audio_download_notification, notification);
             startService(intent);
             addDownloading(key);
             return true;

          }
       return false;
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean downloadWithDefaults(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending FileDownloader its CANCEL action;
     * the state and the count change later, when the CANCELLED report arrives.
     */
    public final void cancelDownload(String key) {
        if ( cacheMap != null
             && key != null && key.length() > 0
        ) {

           CacheItem.CacheState state = cacheMap.getState(key);
            if ( state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING
            ) {
               Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.FileDownloader.action.CANCEL", null,
                       getApplicationContext(), FileDownloader.class);
               intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
               intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TIMESTAMP", System.currentTimeMillis());
               intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUDIO_CACHE_FILENAME", currentFileName);
               startService(intent);
           }

        }
    }

    /**
     * Needs a map, a non-empty key and caching enabled. A cached key returns true: an existing
     * file is deleted asynchronously; a missing file means the item is unpinned and set to READY
     * at once, with no broadcast; an empty path changes nothing. Any other case returns false.
     */
    public final boolean deleteCached(String key) {
        if ( cacheMap != null
            && key != null && key.length() > 0
            && CachePrefs.isEnabled()
        ) {
            if ( cacheMap.isCached(key) ){

                final String path = cacheMap.getFilePath(key);

                if (path != null && path.length() > 0) {

                    if ((new File(path)).exists()) {

                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean deleted) {
                                        if (deleted) {
                                            // Checked again because the delete finishes later, and
                                            // onDestroy may have set cacheMap to null by then.
                                            if (cacheMap != null) cacheMap.setPinned(key, false);
                                            if (cacheMap != null) cacheMap.setState(key, CacheItem.CacheState.READY);
                                            sendDeleted(key, path);
                                        } else {
                                            sendErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                        // true means the delete was scheduled, not that it succeeded; the outcome
                        // arrives as DELETED or ERROR.
                        task.execute(path);
                        return true;
                    }

                    // The file is already gone, so only the map entry is reset.
                    cacheMap.setPinned(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                }
                return true;
            }

        }
        return false;
    }

    /**
     * Switching to the same name does nothing. When no file has been chosen yet, the current map
     * is merged into the new file's map. Switching from a named file first saves the old map under
     * its own name, then switches without a merge. For example, current "" and setCurrent("a")
     * merges into "a"; current "a" and setCurrent("b") saves "a", then loads or adopts "b" on its
     * own.
     */
    public final void setCurrent(String cacheFileName) {
        if ( cacheFileName.length() > 0
        ) {

            if ( cacheMap != null ) {
                if ( cacheFileName.equals(currentFileName)) {
                    return;
                } else
                if ( currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(cacheFileName, true);
                    return;
                } else {
                    // Re-registers the map under the old name, so a later switch back finds it in
                    // the registry instead of loading it again.
                    putCacheMap(currentFileName, cacheMap);
                    saveCurrent(currentFileName);
                }
            }

            // Also reached when cacheMap is null; then nothing is saved, and a fresh map is
            // created or the registered one adopted.
            switchCurrentFile(cacheFileName, false);
        }
    }

    /**
     * Loads another cache file only to merge it into the current one and then delete it. The local
     * named found is true when the file was earlier marked not found, and then nothing starts. The
     * current file itself is never loaded here.
     */
    public final void loadIfNotFound(String cacheFileName) {
        if ( cacheFileName.length() > 0) {

            boolean found = false;
            if ( cacheFileName.length() > 0 ) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if ( preferences != null) {
                    found = preferences.getBoolean("notfound_" + cacheFileName, false);
                }
            }

            if (!found
                 && !cacheFileName.equals(currentFileName)
            ) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", cacheFileName);
                // MERGE_AND_DELETE makes LOADED run evictCached, and makes FILE_NOT_FOUND mark the
                // name so it is not tried again.
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setProgress2(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setPinned(String key, boolean pin) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pin);
        }
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Without a map, the empty string is returned instead of null.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    // The names the screens call these methods by
    public final void setSharedCacheFile(String cacheFileName) { setCurrent(cacheFileName); }
    public final void setSharedCacheFilename(String cacheFileName) { setCurrent(cacheFileName); }
    public final void setGlobalCacheFilename(String cacheFileName) { setCurrent(cacheFileName); }
    public final void loadCache(String cacheFileName) { setCurrent(cacheFileName); }
    /**
     * Only the name "audio_cache.dat" switches the current file; any other name is merged into the
     * current map through loadIfNotFound.
     */
    public final void setCacheFile(String n) { if ("audio_cache.dat".equals(n)) setCurrent(n); else loadIfNotFound(n); }
    public final void setCacheFilename(String cacheFileName) { loadIfNotFound(cacheFileName); }
    public final void setPlaylistCacheFile(String cacheFileName) { loadIfNotFound(cacheFileName); }
    public final void loadPlaylistCache(String cacheFileName) { loadIfNotFound(cacheFileName); }
    public final boolean downloadAndPlay(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) { return download(key, overwrite, autoplay, autoplayIntent); }
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) { return download(key, overwrite, autoplay, autoplayIntent); }
    public final boolean download(String key) { return downloadWithDefaults(key); }
    public final boolean queueDownload(String key) { return downloadWithDefaults(key); }
    public final void queue(String key) { cancelDownload(key); }
    public final void togglePinned(String key) { cancelDownload(key); }
    public final boolean delete(String key) { return deleteCached(key); }
    public final boolean deleteCachedFile(String key) { return deleteCached(key); }
    public final void setSavedPosition(String key, int progress) { setProgress2(key, progress); }
    public final void resetPosition(String key, int progress) { setProgress2(key, progress); }
    public final void setProgress(String key, int progress) { setProgress2(key, progress); }
    public final void setPosition(String key, int progress) { setProgress2(key, progress); }
    public final void setExpiry(String key, int progress) { setProgress2(key, progress); }
    public final void setPlaybackPosition(String key, int progress) { setProgress2(key, progress); }
    public final void setState(String key, CacheItem.CacheState state) { setStatus(key, state); }
    public final void setStatus(String key, CacheItem.Status state) { setStatus(key, (CacheItem.CacheState) state); }
    public final void setSaved(String key, boolean pin) { setPinned(key, pin); }
    public final void setCached(String key, boolean pin) { setPinned(key, pin); }
    public final void setPersistent(String key, boolean pin) { setPinned(key, pin); }
    public final void setAvailable(String key, boolean pin) { setPinned(key, pin); }
    public final CacheItem get(String key) { return getItem(key); }
    public final boolean hasItem(String key) { return isReady(key); }
    public final boolean contains(String key) { return isReady(key); }
    public final String getLocalPath(String key) { return getFilePath(key); }
    public final String getCachePath(String key) { return getFilePath(key); }
    public final String resolveCachePath(String key) { return getFilePath(key); }
    public final String getCachedFilePath(String key) { return getFilePath(key); }

    /**
     * Sent after a plain load has been adopted and after a merge-and-delete load has been folded
     * in.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only FILENAME tells them apart.
     */
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each action needs a non-empty key, and it is applied to the current map only when the
     * report's AUDIO_CACHE_FILENAME equals currentFileName or the current map says the key is
     * ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME gives false, so only the isReady test can admit such
            // a report.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            // ダウンロード開始
            if ("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if ( isCurrentFile || cacheMap.isReady(key) ) {
                        String path = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Marks the key as in flight even if this instance did not start the
                        // download; activeDownloads is not raised here.
                        addDownloading(key);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", key);
                        broadcast.putExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                }

            }

            // ダウンロード完了
            if ("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if ( isCurrentFile || cacheMap.isReady(key) ) {
                        final String path = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH");
                        // A completed download is pinned and set to DOWNLOADED, which moves
                        // lastChangeTime through the status listener.
                        cacheMap.setPinned(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // With AUTOPLAY set, the caller's PendingIntent is fired; if it was
                        // cancelled meanwhile, the exception is swallowed and nothing plays.
                        boolean dec = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                        if (dec) {
                            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed below, because after removal
                        // isDownloading would return false and the count would not drop.
                        boolean isDownloading = isCurrentFile || isDownloading(key);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        sendDownloaded(key, path);
                        // Only a tracked download lowers the count; at zero the map is saved if
                        // changed and the notification removed.
                        if (isDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // 別のキャッシュファイルの項目はUpdaterで反映する
                    if (!isCurrentFile) {
                        // A download tagged with another cache file is handed to AudioCacheUpdater
                        // to record it in that file. This runs even when the gate above also
                        // applied it to the current map. All original extras are copied, then file
                        // name, KEY and PATH are set; the updater's SAVED report finishes the
                        // bookkeeping in AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH");
                        if ((fileName != null && fileName.length() > 0)
                                && (key != null && key.length() > 0)
                                && (path != null && path.length() > 0)
                                ) {
                            Intent updates = new Intent("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updates.putExtras(intent.getExtras());
                            }
                            updates.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUDIO_CACHE_FILENAME", fileName);
                            updates.putExtra("com.pelderio.dancesayyomiachaynet.extra.KEY", key);
                            updates.putExtra("com.pelderio.dancesayyomiachaynet.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updates);
                        }
                    }

                }

            }

            // PROGRESS
            if ("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if ( isCurrentFile || cacheMap.isReady(key) ) {
                        // The bar runs to 1000 when the total is known, and is indeterminate when
                        // the total is zero or missing. For example, 250000 of 1000000 bytes gives
                        // 250. The product is computed in long before the cast, so large byte
                        // counts do not overflow int.
                        long progress = intent.getLongExtra("com.pelderio.dancesayyomiachaynet.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.pelderio.dancesayyomiachaynet.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.TO_PATH");
                        String name = path != null ? fileNameOf(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress(total > 0 ? 1000 : 0, total > 0 ? (int) (progress * 1000 / total) : 0, total <= 0)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                }

            }

            // キャンセルを設定する
            if ("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if ( isCurrentFile || cacheMap.isReady(key) ) {
                        // The item becomes CANCELLED; the bookkeeping below matches the DOWNLOADED
                        // branch, without a broadcast of its own.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(key);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }

            }

            // エラーを設定する
            if ("com.pelderio.dancesayyomiachaynet.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if ( isCurrentFile || cacheMap.isReady(key) ) {
                        // The item becomes ERROR. The downloader's message is forwarded when
                        // present; otherwise a generic ERROR with an empty FILE goes out.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE", errorMessage).putExtra("com.pelderio.dancesayyomiachaynet.extra.FILE", key);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            sendErrorBroadcast();
                        }

                        // The count is settled the same way as for a completed download.
                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(key);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Each outcome is ignored unless its FILENAME equals savingFileName; a match clears
     * savingFileName and starts any pending load. Only SAVED moves lastSaveTime, so after a cancel
     * or error hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
                保存の完了・キャンセル・エラー時にsavingFileNameをクリアし、
                保留中のロードがあれば開始する
            */
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // This is the time the report arrives, not the time the save began, so a
                    // change made between those two moments also counts as saved.
                    lastSaveTime = System.currentTimeMillis();// 最後にセーブ
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelderio.dancesayyomiachaynet.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";// セーブ終了しました

                    if ( pendingFileName != null && pendingFileName.length() > 0) {
                        // Cleared again after startLoad, so the pending name is also dropped when
                        // startLoad skipped it because that name was already loading.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }

            // Re-broadcast as the service's own CANCELLED with the file name.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    sendCancelled(cacheFileName);
                    savingFileName = "";

                      if ( pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                      }
                }

            }

            // Re-broadcast as a generic ERROR with no file name or message.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";

                    if ( pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. Merge-and-delete loads come from loadIfNotFound and never
     * touch loadingFileName. Plain loads come from startLoad and are matched against
     * loadingFileName or currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {

                    boolean merge_delete = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.MERGE_AND_DELETE", false);
                    if (merge_delete) {
                        // evictCached folds the loaded map into the current one and deletes the
                        // source file; moving lastChangeTime makes the merged result due for
                        // saving.
                        if (evictCached(cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(cacheFileName);
                        }
                    } else {
                        // A plain load is adopted only for the current file, or when no file has
                        // been chosen yet.
                        if (cacheFileName.equals(currentFileName) || "".equals(currentFileName)) {
                            // The merge folds the interim map that switchCurrentFile or onCreate
                            // created into the loaded map, so changes made while loading are kept.
                            switchCurrentFile(cacheFileName, true);
                            if (cacheFileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Marked as changed so the adopted map, including any merged items, is
                            // saved at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }

                }

            }

            // Only the load in progress is reported and cleared; a cancel for any other name is
            // ignored.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendCancelled(cacheFileName);
                    loadingFileName = "";
                }

            }

            // A missing file for a merge-and-delete load is recorded so loadIfNotFound skips it
            // from now on. For a plain load, an error is broadcast; the empty map that
            // switchCurrentFile registered stays in use.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.MERGE_AND_DELETE", false);
                if (merge_delete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }

            }

            // Errors from merge-and-delete loads are dropped without marking the name, so a later
            // loadIfNotFound tries it again.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.MERGE_AND_DELETE", false);
                if (!merge_delete && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }

            }
        }

    }

    /**
     * Handles AudioCacheUpdater reports for downloads that belonged to another cache file. Only
     * the key's tracking and the download count are settled here; the current map is left alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED fires the autoplay PendingIntent if requested and broadcasts DOWNLOADED
            // whether or not the key was tracked.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.PATH");
                    boolean dec = intent.getBooleanExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                    if (dec) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a tracked key lowers the count, which is settled as in
                    // FileDownloaderReceiver.
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        sendDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        sendDownloaded(key, path);
                    }
                }

            }

            // CANCELLED only settles tracking and the count; no AudioCache broadcast is sent.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            // ERROR is settled like CANCELLED, also without a broadcast.
            if ("com.pelderio.dancesayyomiachaynet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }
}
