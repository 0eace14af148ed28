package com.pelderio.dancesayyomiachaynet;

/** Holds a {@link MetadataLoadTask.ResultListener} form taking {@code onStreamInfo} and {@code onFailure}. */
final class Item {
    interface DownloadListener extends MetadataLoadTask.ResultListener {
        void onStreamInfo(StreamInfo info);

        void onFailure(String uri, int code);

        @Override
        default void onResult(ShoutcastInfo info) { onStreamInfo(info); }

        @Override
        default void onError(String uri, int code) { onFailure(uri, code); }
    }
}
