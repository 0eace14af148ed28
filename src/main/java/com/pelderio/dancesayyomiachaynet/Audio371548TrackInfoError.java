/*
 * Runnable for a failed track-info fetch: it removes dialog 3 from the Audio371548 activity and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371548TrackInfoError
implements Runnable {
    final Audio371548 activity;

    Audio371548TrackInfoError(Audio371548 audio371548) {
        this.activity = audio371548;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
