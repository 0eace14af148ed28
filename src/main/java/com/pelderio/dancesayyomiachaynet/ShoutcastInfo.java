package com.pelderio.dancesayyomiachaynet;

/** The stream status built from a SHOUTcast v1 {@code /7.html} page (see {@link MetadataLoadTask}). */
final class ShoutcastInfo extends StreamInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String songTitle) {
        super(currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle);
    }

    /** The shared empty instance (also {@link StreamInfo#empty()}); callers compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    static ShoutcastInfo none() { return empty(); }

    /** {@code info} as a ShoutcastInfo: itself when it is one (the empty one stays itself), null for null, else a copy. */
    static ShoutcastInfo of(StreamInfo info) {
        if (info == null || info instanceof ShoutcastInfo) {
            return (ShoutcastInfo) info;
        }
        return new ShoutcastInfo(info.currentListeners, info.status, info.peakListeners, info.maxListeners,
                info.uniqueListeners, info.bitrate, info.getSongTitle());
    }
}
