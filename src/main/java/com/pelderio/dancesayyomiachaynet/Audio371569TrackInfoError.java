/*
 * Runnable that removes dialog 3 from the Audio371569 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371569TrackInfoError implements Runnable {
	final Audio371569 activity;

	Audio371569TrackInfoError(final Audio371569 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
