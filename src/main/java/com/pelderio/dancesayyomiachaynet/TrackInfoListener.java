package com.pelderio.dancesayyomiachaynet;

/** Receives a track's tags on the UI thread; null when they could not be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
