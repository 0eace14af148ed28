/*
 * Runnable that shows the track-info dialog using only the item's own data: it removes dialog 3,
 * clears the pending item and metadata task, sets title and description from the item, blanks the
 * other fields and opens dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371560TrackInfoFallback implements Runnable {
	final Audio371560 activity;
	final AudioItem item;
	
	Audio371560TrackInfoFallback(final Audio371560 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio371560.clearPendingItem(activity);

		Audio371560.clearMetadataTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio371560.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
