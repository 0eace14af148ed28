package com.pelderio.dancesayyomiachaynet;

/** A running track-info task as the activities hold it: they only cancel it (AsyncTask's {@code cancel}). */
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
