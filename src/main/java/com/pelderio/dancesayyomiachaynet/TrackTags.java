package com.pelderio.dancesayyomiachaynet;

/** Tags of an audio file: title, artist, album and year (null when the file has none). */
class TrackTags {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackTags(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
