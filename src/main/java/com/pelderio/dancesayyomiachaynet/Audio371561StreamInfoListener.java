/*
 * Receives stream-info results for an Audio371561 screen: a success passes the item and info to
 * its static showTrackInfo, and a failure stores the returned HTML only for codes -3 and -1.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371561StreamInfoListener implements MetadataLoadTask.ResultListener {
	final Audio371561 outer;

	Audio371561StreamInfoListener(Audio371561 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onShoutcastInfo(ShoutcastInfo info) { Audio371561.showTrackInfo(outer, item, info); }

	@Override public final void onLoadFailed(String html, int responseCode) { if (responseCode == -3 || responseCode == -1) outer.lastBadHtml = html; }

	final AudioItem item;
}
