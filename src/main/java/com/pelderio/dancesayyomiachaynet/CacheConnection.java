package com.pelderio.dancesayyomiachaynet;

/** What a cache client is: AudioCacheService is one; its map tells it of status changes through {@link StatusCallback}. */
public interface CacheConnection {

    /** Told when a track's cache state changes. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
