package com.pelderio.dancesayyomiachaynet;

/** {@link FileMetadataTask} under the name some activities use for files and remote URLs. */
final class StreamMetadataTask extends FileMetadataTask {
    StreamMetadataTask(TrackInfoListener listener) {
        super(listener);
    }
}
