/*
 * Runnable that dismisses dialog 3 and shows a long toast reporting that track info could not be
 * fetched.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371565TrackInfoError implements Runnable {

	final Audio371565 audio;

	Audio371565TrackInfoError(Audio371565 audio) {
		this.audio = audio;

	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
