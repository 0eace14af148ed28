package com.pelderio.dancesayyomiachaynet;

/** The tags the metadata tasks read from an asset, file or URL and hand to a {@link TrackInfoListener}. */
final class TrackInfo extends TrackTags {
    TrackInfo(String title, String artist, String album, String year) {
        super(title, artist, album, year);
    }
}
