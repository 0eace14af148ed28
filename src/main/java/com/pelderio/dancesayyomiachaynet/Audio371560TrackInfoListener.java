/*
 * Callback that turns fetched track tags into the activity's track-info fields, then swaps dialog
 * 3 for dialog 2; title and description always come from the item, while artist, album and year
 * come from the tags.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371560TrackInfoListener implements TrackTagsListener {
	final Audio371560 activity;
	final AudioItem item;
	
	Audio371560TrackInfoListener(final Audio371560 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackTags(TrackTags info) {
		activity.removeDialog(3);

		Audio371560.clearPendingItem(activity);

		activity.trackInfoTitle = item.title;

		// A null result gives empty strings for the three tag fields, the same values the fallback
		// runnable uses.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio371560.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;

		Audio371560.clearMetadataTask(activity);
		activity.showDialog(2);
	}
}
