/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio371551 owner;
	
	TrackInfoErrorRunnable(Audio371551 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
