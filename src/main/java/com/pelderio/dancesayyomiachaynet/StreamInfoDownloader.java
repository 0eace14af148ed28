package com.pelderio.dancesayyomiachaynet;

/** Holds a {@link MetadataLoadTask.ResultListener} form whose result comes as {@code onStreamInfo}. */
final class StreamInfoDownloader {
    interface DownloadListener extends MetadataLoadTask.ResultListener {
        void onStreamInfo(StreamInfo info);

        @Override
        default void onResult(ShoutcastInfo info) { onStreamInfo(info); }
    }
}
