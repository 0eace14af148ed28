/*
 * Passes a Shoutcast lookup result for one item to the activity's track-info display. On some
 * errors it keeps the returned HTML on the activity.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371565StreamInfoListener implements ShoutcastClient.ResultListener {

	final Audio371565 audio;
	final AudioItem item;

	Audio371565StreamInfoListener(Audio371565 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;

	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML.
		switch(errorCode) {
		case -3:
		case -1:
		{
			this.audio.lastBadHtml = html;
		}
		}

	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio371565.showTrackInfo(this.audio, this.item, info);
	}
}
