/*
 * Applies a TrackInfo result to an Audio371561 screen, removing dialog 3 and opening dialog 2 once
 * title, artist, album, year and description are set.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371561TrackInfoListener implements TrackInfoCallback {
	final Audio371561 outer;

	Audio371561TrackInfoListener(Audio371561 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio371561.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;

		// A null result is handled like a failed lookup: the three tag fields become empty
		// strings.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio371561.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio371561.clearMetadataTask(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
}
