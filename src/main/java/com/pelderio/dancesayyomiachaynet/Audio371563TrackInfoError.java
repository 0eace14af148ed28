/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be retrieved.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371563TrackInfoError implements Runnable {
    final Audio371563 audio;
    

    Audio371563TrackInfoError(Audio371563 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
