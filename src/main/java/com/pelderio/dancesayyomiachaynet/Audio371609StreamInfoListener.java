/*
 * Passes the result of a stream-info fetch for one audio item back to the Audio371609 activity for
 * display.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371609StreamInfoListener implements StreamInfoFetcher.DownloadListener {
	final Audio371609 activity;
	final AudioItem audioItem;

	Audio371609StreamInfoListener(Audio371609 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo in) {
		Audio371609.showTrackInfo(activity, audioItem, in);
	}

	@Override
	public final void onError(String html, int errcode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is ignored.
		switch(errcode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
		}
	}

}
