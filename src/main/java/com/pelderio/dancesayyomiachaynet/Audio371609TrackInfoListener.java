/*
 * Takes the looked-up track info for one audio item, copies it into the activity's track-info
 * fields, and opens dialog 2 in place of dialog 3.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371609TrackInfoListener implements TrackInfoListener {
	final Audio371609 activity;
	final AudioItem audioItem;

	Audio371609TrackInfoListener(Audio371609 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		Audio371609.clearPendingItem(activity);
		activity.trackInfoTitle = audioItem.title;
		// A null track leaves artist, album and year blank. The title and description always come
		// from the audio item, not from the lookup.
		if(track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio371609.resetTrackInfoScroll(activity);
		activity.infoLoaded = true;
		Audio371609.clearMetadataTask(activity);
		activity.showDialog(2);
	}

}
