/*
 * Removes dialog 3, clears the owner's pending item and metadata task, and blanks the artist,
 * album, year and Shoutcast fields. It then shows dialog 2 with the track's own title and
 * description.
 */
package com.pelderio.dancesayyomiachaynet;

final class UpdateRunnable implements Runnable {

	final Audio371551 owner;
	final AudioItem track;
	
	UpdateRunnable(Audio371551 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio371551.clearPendingItem(owner);
		Audio371551.clearMetadataTask(owner);
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		Audio371551.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
