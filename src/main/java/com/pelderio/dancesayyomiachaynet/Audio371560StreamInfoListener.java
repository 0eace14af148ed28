/*
 * Listener for an Audio371560 track info request. Shoutcast info goes to the activity's
 * showTrackInfo with the item, and result html may be saved.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371560StreamInfoListener implements TrackInfoRequest.Listener {
	final Audio371560 activity;
	final AudioItem item;
	
	Audio371560StreamInfoListener(final Audio371560 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio371560.showTrackInfo(activity, item, info);
	}


	@Override
	public final void onResult(String html, int result) {
		// only these two result codes keep the returned html
		switch (result) {
		// Any other code leaves the previous lastBadHtml untouched.
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
