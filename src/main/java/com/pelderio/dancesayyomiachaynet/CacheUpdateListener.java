package com.pelderio.dancesayyomiachaynet;

/** Marker type of a screen's cache-connection field (only ever nulled). */
public interface CacheUpdateListener extends CacheConnection {
}
