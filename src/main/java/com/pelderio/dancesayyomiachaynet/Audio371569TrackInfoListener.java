/*
 * Callback that fills Audio371569's track fields from a TrackInfo result for one AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371569TrackInfoListener implements TrackInfoCallback {
	final Audio371569 activity;
	final AudioItem item;

	Audio371569TrackInfoListener(final Audio371569 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio371569.clearPendingItem(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null result is handled like an empty read: artist, album and year become empty
		// strings. The title and description still come from the item in either case.
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio371569.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		Audio371569.clearMetadataTask(this.activity);
		this.activity.showDialog(2);
	}
}
