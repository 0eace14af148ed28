package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371565Closure19 implements Runnable {

	final Audio371565 audio;

	Audio371565Closure19(Audio371565 audio) {
		this.audio = audio;

	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
