/*
 * Runnable that opens Audio371569's dialog 2 for an item without any loaded metadata. It clears
 * the pending item and the metadata task, keeps only the item's title and description, and blanks
 * artist, album, year and the Shoutcast field.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371569TrackInfoFallback implements Runnable {
	final Audio371569 activity;
	final AudioItem item;

	Audio371569TrackInfoFallback(final Audio371569 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio371569.clearPendingItem(this.activity);
		Audio371569.clearMetadataTask(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio371569.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
