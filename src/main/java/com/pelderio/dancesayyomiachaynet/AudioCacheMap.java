package com.pelderio.dancesayyomiachaynet;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache map: one {@link CacheItem} per track URI, the cache folder the stored files live in,
 * and the map file format (read/written by {@link AudioCacheLoader}, {@link AudioCacheSaver}, {@link AudioCacheUpdater}).
 * Thread-safe: the helper services use it on their worker threads.
 */
public class AudioCacheMap {

    /** Told whether an item's stored file was deleted; {@link AudioCacheService} hands it in. */
    public interface RemoveListener {
        void onRemoved(String key, String path, boolean deleted);
    }

    private static final int VERSION = 1;

    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    CacheConnection.StatusCallback statusListener;
    RemoveListener removeListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** A known key gives its stored file, an absolute path itself, any other name that name in the cache folder. */
    public synchronized String getFilePath(String arg) {
        CacheItem item = items.get(arg);
        String name = item != null ? item.fileName : arg;
        if (name.length() == 0) return "";
        if (item == null && name.startsWith("/")) return name;
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.pelderio.dancesayyomiachaynet/cache";
    }

    /** A file name for the key's URL that neither a file in the cache folder nor another entry uses. */
    public synchronized String newFilePath(String key) {
        String base = Uri.parse(key).getLastPathSegment();
        base = base == null || base.length() == 0 ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String ext = dot > 0 ? base.substring(dot) : "";
        String name = base;
        for (int n = 1; new File(getDirectory(), name).exists() || isUsedByOther(key, name); n++) {
            name = stem + "-" + n + ext;
        }
        return name;
    }

    private boolean isUsedByOther(String key, String name) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && e.getValue().fileName.equals(name)) return true;
        }
        return false;
    }

    public void setPath(String key, String fileName) {
        update(key, null, null, fileName, null);
    }

    public void setPinned(String key, boolean pinned) {
        update(key, null, pinned, null, null);
    }

    public void setProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, state, null, null, null);
    }

    /** Writes the changed values into the key's item (made if absent) and tells the status listener of a change. */
    private void update(String key, CacheItem.CacheState state, Boolean pinned, String fileName, Integer progress) {
        CacheItem now;
        CacheConnection.StatusCallback listener;
        synchronized (this) {
            CacheItem old = items.get(key);
            CacheItem was = old != null ? old : CacheItem.empty();
            now = new CacheItem(state != null ? state : was.state, pinned != null ? pinned : was.pinned,
                    fileName != null ? fileName : was.fileName, progress != null ? progress : was.progress);
            items.put(key, now);
            if (old != null && now.state == old.state && now.pinned == old.pinned
                    && now.fileName.equals(old.fileName) && now.progress == old.progress) {
                return;
            }
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, now.state);
        }
    }

    /** Writes the map: version, count, then per item key, state name, pinned, file name, progress. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads entries written by {@link #write} into this map; an unknown state name reads as NONE. */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != VERSION) throw new IOException("Unknown cache map version");
        for (int n = data.readInt(); n > 0; n--) {
            String key = data.readUTF();
            String stateName = data.readUTF();
            CacheItem.CacheState state = CacheItem.CacheState.NONE;
            for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                if (s.name().equals(stateName)) state = s;
            }
            boolean pinned = data.readBoolean();
            String fileName = data.readUTF();
            items.put(key, new CacheItem(state, pinned, fileName, data.readInt()));
        }
    }
}
