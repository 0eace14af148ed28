package com.pelderio.dancesayyomiachaynet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where it is (a bundled asset, a remote file or a live stream), its title and its
 * description. Immutable; callers use several names for one member (one member, one-line aliases).
 */
public class AudioItem implements Parcelable {

    /** The kind of a track. Its lower-case name is the type string of the screens' track arrays. */
    public enum TrackType {
        /** A file bundled in the playlist's asset folder. */
        ASSET,
        /** A file on a web server (http or https). */
        REMOTE,
        /** A radio stream: no ringtone, no download, no cache. */
        LIVE,
        /** A podcast feed, expanded into its tracks (PlaylistExpander). */
        EXPANDABLE;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isLiveStream() { return isLive(); }

        /** The type named by a track array's type string; an unknown string is decided by the uri. */
        static TrackType of(String typeName, String uri) {
            for (TrackType type : values()) {
                if (type.typeName().equals(typeName)) {
                    return type;
                }
            }
            return isWebUri(uri) ? REMOTE : ASSET;
        }

        String typeName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** File name (relative to the playlist's folder), or URL. Also the key of the track's cached copy. */
    public final String uri;
    public final String url;
    public final String title;
    public final String name;
    public final String description;
    /** Nothing in the project fills these: the track arrays and the feeds give only title and description. */
    public final String album = null;
    public final String artist = null;
    public final String year = null;
    public final String genre = null;
    /** The track's kind, under the three names the activities read. */
    public final TrackType type;
    public final TrackType source;
    public final TrackType stream;

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.url = uri;
        this.title = title;
        this.name = title;
        this.description = description;
        this.type = type;
        this.source = type;
        this.stream = type;
    }

    /** A stand-in item that matches no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static AudioItem none() { return empty(); }

    public static AudioItem getEmptyItem() { return empty(); }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a web address (http or https), worth sharing. */
    public boolean isRemote() {
        return isWebUri(uri);
    }

    public boolean isShareable() { return isRemote(); }

    public boolean isShareableUrl() { return isRemote(); }

    public boolean isWebUrl() { return isRemote(); }

    public boolean includeUriInShare() { return isRemote(); }

    public boolean isStream() { return isRemote(); }

    /** The track can be downloaded into the cache: a web address (callers exclude live streams themselves). */
    public boolean isCacheable() {
        return isRemote();
    }

    public boolean isDownloadable() { return isCacheable(); }

    public boolean isPlayable() { return isCacheable(); }

    public boolean hasStream() { return isCacheable(); }

    /** Same track by value (uri, title, type): the service holds other instances than the activities. */
    public boolean isSameAs(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && type == other.type;
    }

    public boolean isSameTrack(AudioItem other) { return isSameAs(other); }

    public boolean matches(AudioItem other) { return isSameAs(other); }

    public boolean sameAs(AudioItem other) { return isSameAs(other); }

    /** Both items are given and are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) { return areSame(a, b); }

    public static boolean areEqual(AudioItem a, AudioItem b) { return areSame(a, b); }

    public static boolean isSameItem(AudioItem a, AudioItem b) { return areSame(a, b); }

    static boolean isWebUri(String uri) {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
