package com.pelderio.dancesayyomiachaynet;

/** Holds a {@link MetadataLoadTask.ResultListener} form whose error comes as {@code onFailure}. */
final class ShoutcastInfoTask {
    interface ResultListener extends MetadataLoadTask.ResultListener {
        void onFailure(String uri, int code);

        @Override
        default void onError(String uri, int code) { onFailure(uri, code); }
    }
}
