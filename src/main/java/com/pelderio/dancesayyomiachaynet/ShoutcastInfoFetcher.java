package com.pelderio.dancesayyomiachaynet;

/** Holds the name one closure gives {@link MetadataLoadTask.ResultListener}. */
final class ShoutcastInfoFetcher {
    interface ResultListener extends MetadataLoadTask.ResultListener {
    }
}
