/*
 * Runnable that opens dialog 2 using just the item's title and description. It runs after closing
 * dialog 3 and clearing the pending item and metadata task.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371565TrackInfoFallback implements Runnable {

	final Audio371565 audio;
	final AudioItem item;

	Audio371565TrackInfoFallback(Audio371565 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;

	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio371565.clearPendingItem(this.audio);
		Audio371565.clearMetadataTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Empty strings replace any artist, album, year and Shoutcast text left from before.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio371565.resetTrackInfoScroll(this.audio);
		this.audio.trackInfoShowing = true;
		this.audio.showDialog(2);
	}
}
