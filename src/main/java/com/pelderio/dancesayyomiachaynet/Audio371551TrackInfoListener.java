/*
 * Fills the owner's track fields when track info arrives: title and description come from the
 * item, and artist, album and year come from the info. Then dialog 3 is removed and dialog 2 is
 * shown.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371551TrackInfoListener implements TrackInfoListener {

	final Audio371551 owner;
	final AudioItem track;
	
	Audio371551TrackInfoListener(Audio371551 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio371551.clearPendingItem(owner);
		owner.trackTitle = track.title;
		// A null info still opens the dialog, with those three fields set to empty strings.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		Audio371551.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio371551.clearMetadataTask(owner);
		owner.showDialog(2);
	}

}
