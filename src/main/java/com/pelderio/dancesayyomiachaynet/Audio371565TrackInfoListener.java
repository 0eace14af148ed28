/*
 * Fills the activity's track-info fields from a lookup result for one item. It then closes dialog
 * 3, clears the pending item and metadata task, and opens dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371565TrackInfoListener implements TrackInfoCallback {

	final Audio371565 audio;
	final AudioItem item;

	Audio371565TrackInfoListener(Audio371565 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio371565.clearPendingItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// With a null result, artist, album and year become empty strings and the dialog shows
		// only the title and description.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio371565.resetTrackInfoScroll(this.audio);
		this.audio.trackInfoShowing = true;
		Audio371565.clearMetadataTask(this.audio);
		this.audio.showDialog(2);
	}
}
