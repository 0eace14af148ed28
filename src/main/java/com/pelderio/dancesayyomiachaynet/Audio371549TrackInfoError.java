/*
 * Runnable run when track info cannot be fetched: it removes dialog 3 from the Audio371549
 * activity and shows the unable_to_get_track_info text as a long toast.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371549TrackInfoError
implements Runnable {
    final Audio371549 activity;

    Audio371549TrackInfoError(Audio371549 audio371549) {
        this.activity = audio371549;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
