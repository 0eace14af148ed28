/*
 * Callback for a track-info read on one AudioItem that copies the result into Audio371572 and
 * replaces dialog 3 with dialog 2. The title and description always come from the item. Artist,
 * album and year come from the TrackInfo when one arrives.
 */
package com.pelderio.dancesayyomiachaynet;

final class Audio371572TrackInfoListener implements TrackInfoCallback {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS                                                                                   //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	final Audio371572 owner;
	final AudioItem item;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS                                                                             //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	Audio371572TrackInfoListener(Audio371572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS                                                                                  //
	//////////////////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 shows the progress of getting track info.
		owner.removeDialog(3);
		Audio371572.clearPendingItem(owner);

		owner.trackInfoTitle = item.title;
		// A null result still leads to the dialog. The three tag fields are set to empty strings,
		// so nothing from an earlier track is left showing in them.
		if (result != null){
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		// Set Shoutcast tag to blank.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio371572.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		// The metadata task is cleared here only after the fields are set, whereas the fallback
		// runnable clears it before filling them. Both paths end with it null before showDialog
		// runs.
		Audio371572.clearMetadataTask(owner);
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
