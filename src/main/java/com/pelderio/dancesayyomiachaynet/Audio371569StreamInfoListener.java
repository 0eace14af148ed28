/*
 * Connects a MetadataLoadTask for one AudioItem to Audio371569. A loaded ShoutcastInfo goes to
 * showTrackInfo together with the item, and an error stores the returned html in lastHtml only for
 * the codes -3 and -1.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371569StreamInfoListener implements MetadataLoadTask.ResultListener {
	final Audio371569 activity;
	final AudioItem item;

	Audio371569StreamInfoListener(final Audio371569 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final ShoutcastInfo shoutcastInfo) {
		Audio371569.showTrackInfo(this.activity, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastHtml = lastBadHtml;
		}
	}
}
