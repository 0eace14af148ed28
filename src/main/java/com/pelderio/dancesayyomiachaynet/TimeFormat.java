package com.pelderio.dancesayyomiachaynet;

import java.util.Locale;

/** Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
class TimeFormat {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
