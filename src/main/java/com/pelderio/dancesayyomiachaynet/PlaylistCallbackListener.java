/*
 * Receives the Shoutcast info lookup for one track. Success passes the info to
 * Audio371551.showTrackInfo, error codes -3 and -1 store the HTML in the owner's lastBadHtml, and
 * other codes are ignored.
 */
package com.pelderio.dancesayyomiachaynet;

final class PlaylistCallbackListener implements ShoutcastInfoFetcher.ResultListener {

	final Audio371551 owner;
	final AudioItem track;
	
	PlaylistCallbackListener(Audio371551 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio371551.showTrackInfo(owner, track, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
