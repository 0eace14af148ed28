package com.pelderio.dancesayyomiachaynet;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their preferences
 * ("STATUS") and send it with their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the requested maximum age (0 = no limit). */
    FRESH,
    /** Found, but older than the requested maximum age or dated in the future: not loaded. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
