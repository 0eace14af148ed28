/*
 * Runnable for when no metadata is available: it removes dialog 3, clears the pending item and
 * task, fills the track-info fields from the item's title and description only, resets scrolling
 * and opens dialog 2.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371561TrackInfoFallback implements Runnable {
	final Audio371561 outer;

	Audio371561TrackInfoFallback(Audio371561 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void run() {
		outer.removeDialog(3);
		Audio371561.clearPendingItem(outer);
		Audio371561.clearMetadataTask(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio371561.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
