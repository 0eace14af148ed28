package com.pelderio.dancesayyomiachaynet;

/** Holds the name two closures give {@link MetadataLoadTask.ResultListener}. */
final class Shoutcaster {
    interface ResultListener extends MetadataLoadTask.ResultListener {
    }
}
