package com.pelderio.dancesayyomiachaynet;

/** The other name four activities give their track-info task field; every metadata task is one. */
interface BlinkTask extends MetadataTask {
}
