package com.pelderio.dancesayyomiachaynet;

/** {@link TrackInfoListener} under the name some closures implement, with its {@code onTrackInfoLoaded} form. */
interface TrackInfoCallback extends TrackInfoListener {
    @Override
    default void onTrackInfo(TrackInfo info) { onTrackInfoLoaded(info); }

    default void onTrackInfoLoaded(TrackInfo info) { }
}
