package com.pelderio.dancesayyomiachaynet;

/** Other name of {@link CachePrefs}, used by Audio371566. */
public final class StorageAvailability extends CachePrefs {

    private StorageAvailability() {
    }
}
