package com.pelderio.dancesayyomiachaynet;

/** {@link TrackInfoListener} taking the tags as {@link TrackTags}. */
interface TrackTagsListener extends TrackInfoListener {
    void onTrackTags(TrackTags tags);

    /**
     * Compiles only because every TrackInfo is a TrackTags; the same object is passed on.
     */
    @Override
    default void onTrackInfo(TrackInfo info) { onTrackTags(info); }
}
