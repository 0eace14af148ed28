package com.pelderio.dancesayyomiachaynet;

/** Holds a {@link MetadataLoadTask.ResultListener} form taking {@code onTrackInfo} and {@code onResult(String, int)}. */
final class TrackInfoRequest {
    interface Listener extends MetadataLoadTask.ResultListener {
        void onTrackInfo(ShoutcastInfo info);

        void onResult(String uri, int code);

        @Override
        default void onResult(ShoutcastInfo info) { onTrackInfo(info); }

        @Override
        default void onError(String uri, int code) { onResult(uri, code); }
    }
}
