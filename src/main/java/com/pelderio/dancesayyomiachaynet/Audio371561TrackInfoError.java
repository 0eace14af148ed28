/*
 * Runnable that removes dialog 3 from the given screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371561TrackInfoError implements Runnable {
	final Audio371561 outer;

	Audio371561TrackInfoError(Audio371561 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
