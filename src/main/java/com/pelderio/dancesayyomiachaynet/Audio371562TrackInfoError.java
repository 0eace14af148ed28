/*
 * Runnable that removes dialog 3 from the Audio371562 screen and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371562TrackInfoError implements Runnable {
    final Audio371562 audio;
    
    Audio371562TrackInfoError(Audio371562 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
