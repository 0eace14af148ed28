/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class Audio371560TrackInfoError implements Runnable {
	final Audio371560 activity;

	Audio371560TrackInfoError(final Audio371560 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
