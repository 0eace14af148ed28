package com.pelderio.dancesayyomiachaynet;

import android.content.Context;

/** The listener's player preference. The app keeps none, so it is always the streaming player. */
public class PodcastPreferences {
    public static Player getPlayerType(Context context) {
        return Player.STREAM;
    }
}
