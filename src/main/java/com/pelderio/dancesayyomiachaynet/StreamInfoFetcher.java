package com.pelderio.dancesayyomiachaynet;

/** {@link MetadataLoadTask} under the name some activities build, with the listener form some closures implement. */
final class StreamInfoFetcher extends MetadataLoadTask {
    /** A {@link ResultListener} taking the result as {@code onStreamInfo} and the error under three names. */
    interface DownloadListener extends ResultListener {
        void onStreamInfo(StreamInfo info);

        @Override
        default void onResult(ShoutcastInfo info) { onStreamInfo(info); }

        @Override
        default void onError(String uri, int code) { onResponse(uri, code); }

        default void onResponse(String uri, int code) { onDownloadState(uri, code); }

        default void onDownloadState(String uri, int code) { }
    }

    StreamInfoFetcher(ResultListener listener) {
        super(listener);
    }
}
