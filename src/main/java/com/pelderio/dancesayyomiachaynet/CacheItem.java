package com.pelderio.dancesayyomiachaynet;

/**
 * One entry of the offline cache map ({@link AudioCacheMap}): an immutable snapshot of a track's cache state,
 * pin flag, stored file name and saved position. The screens read its fields under several names.
 */
public final class CacheItem {

    /** Cache state of a track; its {@code name()} is broadcast and stored in the map file. */
    public enum CacheState implements Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The states as Audio371571 names them (a field read as State). */
    public interface State {
        CacheState NONE = CacheState.NONE, QUEUED = CacheState.QUEUED, DOWNLOADED = CacheState.DOWNLOADED,
                PLAYING = CacheState.PLAYING, STREAMING = CacheState.STREAMING, PAUSED = CacheState.PAUSED,
                STOPPED = CacheState.STOPPED;
    }

    /** The states as Audio371566 names them (the field status). */
    public interface Status extends State {
    }

    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    public final CacheState state, status;
    public final boolean pinned, saved, cached, isCached, persistent, available;
    /** Name of the stored file in the cache folder ("" when none). */
    public final String fileName, filePath, path, cacheKey;
    public final int progress;

    CacheItem(CacheState state, boolean pinned, String fileName, int progress) {
        this.state = state;
        this.status = state;
        this.pinned = pinned;
        this.saved = pinned;
        this.cached = pinned;
        this.isCached = pinned;
        this.persistent = pinned;
        this.available = pinned;
        this.fileName = fileName;
        this.filePath = fileName;
        this.path = fileName;
        this.cacheKey = fileName;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
