/*
 * Runnable that closes dialog 3, clears the pending item and metadata task, and opens dialog 2
 * with track info taken only from the audio item's own title and description.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371609TrackInfoFallback implements Runnable {
	final Audio371609 activity;
	final AudioItem audioItem;

	Audio371609TrackInfoFallback(Audio371609 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio371609.clearPendingItem(activity);
		Audio371609.clearMetadataTask(activity);
		activity.trackInfoTitle = audioItem.title;
		// Artist, album, year and Shoutcast are set blank, so values from an earlier track do not
		// stay in dialog 2.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio371609.resetTrackInfoScroll(activity);
		activity.infoLoaded = true;
		activity.showDialog(2);
	}

}
