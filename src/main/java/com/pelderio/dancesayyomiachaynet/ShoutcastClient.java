package com.pelderio.dancesayyomiachaynet;

/** Holds the name one closure gives {@link MetadataLoadTask.ResultListener}. */
final class ShoutcastClient {
    interface ResultListener extends MetadataLoadTask.ResultListener {
    }
}
