package com.pelderio.dancesayyomiachaynet;

/** Other name of {@link CachePrefs}, used by Audio371560, 62 and 67. */
public final class CachePolicy extends CachePrefs {

    private CachePolicy() {
    }
}
