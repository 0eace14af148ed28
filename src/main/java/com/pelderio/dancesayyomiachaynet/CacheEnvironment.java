package com.pelderio.dancesayyomiachaynet;

/** Other name of {@link CachePrefs}, used by Audio371558. */
public final class CacheEnvironment extends CachePrefs {

    private CacheEnvironment() {
    }
}
