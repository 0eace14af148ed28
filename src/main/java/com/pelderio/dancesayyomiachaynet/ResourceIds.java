package com.pelderio.dancesayyomiachaynet;

/** Resource ids that views read by index. */
final class ResourceIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
