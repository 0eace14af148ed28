package com.pelderio.dancesayyomiachaynet;

/**
 * Status of a live stream's server, as its SHOUTcast status page gives it: listener counts, status
 * (non-zero = online), bitrate and the song now playing. The values built are {@link ShoutcastInfo}s.
 */
class StreamInfo {
    final int currentListeners;
    final int status;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.online = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared empty instance; callers compare with it by identity. */
    static StreamInfo empty() {
        return ShoutcastInfo.empty();
    }

    /** The song now playing, never null. */
    String getSongTitle() {
        return songTitle;
    }

    String getNowPlaying() { return getSongTitle(); }

    String getName() { return getSongTitle(); }

    String getTitle() { return getSongTitle(); }

    String getCurrentSong() { return getSongTitle(); }

    String getStreamName() { return getSongTitle(); }
}
